// Tuning values shared by the behaviour code. Speeds are 8.8 fixed-point pixels per tick, hit forces
// (knock-back, Actor.takeHit's last argument) whole pixels per tick, ranges pixels, times milliseconds.
public interface GameConstants
{
    /**
     * 10 << 8 = 2560, which is 10.0 pixels per tick in 8.8.
     */
    int WALK_SPEED = 10 << 8;
    int SLIP_SPEED = 5 << 8;
    int BALL_SPEED = 8 << 8;
    int BALL_STEER = 2 << 8;
    int BALL_FORCE = 12;
    int DROP_FORCE = 8;
    int DRAIN_FORCE = 4;
    int ACTION_TOUCH = 6;
    int HEAVY_HIT_FORCE = 8;
    int DEATH_EFFECT_TIME = 1000;
    int FLANK_SPEED = 4 << 8;
    int THROW_SPEED = 8 << 8;
    int DASH_SPEED = 14 << 8;
    int CAMERA_SNAP_SPEED = 8 << 8;
    /**
     * 1 << 8 = 256, one pixel per tick.
     */
    int FRICTION = 1 << 8;
    int NEAR_RANGE = 96;
    int FAR_RANGE = 240;
    /**
     * Three lanes, 28 pixels apart.
     */
    int[] LANE_Y = { 96, 124, 152 };
}
