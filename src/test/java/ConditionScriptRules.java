/*
 * Tests evaluateScript, the stack interpreter that runs the byte code held in conditionExprs. The
 * tests write their own code into slots 32 and 33, then put back the shipped code after each test.
 * A result is kept in scriptEvaluated until that flag is cleared, so every fresh evaluation clears
 * the flags first. Each evaluation also checks that the value stack is empty again afterwards. The
 * game's loop is stopped for the class so that no frame evaluates scripts while a test swaps the
 * code.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* ScreenController.evaluateScript: the stack code of ConditionExpr.bin that decides what each loading pass loads. */
public class ConditionScriptRules
{
    /**
     * Slots for the test code; the shipped code in them is put back by restore().
     */
    static final int A = 32, B = 33;
    static byte[][] exprs;
    static byte[] savedA, savedB;

    @BeforeClass
    public static void stop() throws Exception
    {
        Game.stopLoop();
    }

    @AfterClass
    public static void resume() throws Exception
    {
        Game.resumeLoop();
    }

    @Before
    public void keep() throws Exception
    {
        // The game's own array, so assigning exprs[A] changes the code the game evaluates.
        exprs = (byte[][]) Game.get("GameWorld", "conditionExprs");
        savedA = exprs[A];
        savedB = exprs[B];
    }

    @After
    public void restore() throws Exception
    {
        exprs[A] = savedA;
        exprs[B] = savedB;
        // Cleared once more, so that no result kept from test code outlives the test.
        clear();
    }

    static void clear() throws Exception
    {
        boolean[] done = (boolean[]) Game.get("GameWorld", "scriptEvaluated");
        java.util.Arrays.fill(done, false);
    }

    static int eval(int n) throws Exception
    {
        int r = (Integer) Game.call("ScreenController", "evaluateScript", n);
        // Every script has to pop everything it pushes; a value left behind means an operator took
        // the wrong number of operands.
        assertEquals("stack left balanced", 0, Game.getInt("GameWorld", "valueStackTop"));
        return r;
    }

    /* Stack code: ints are pushed (02 i32), an int after 04 reads a script variable, 06 a script; others are operators. */
    static byte[] code(int... ops)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < ops.length; i++)
        {
            out.write(ops[i]);
            // Opcodes 2, 4 and 6 take the next value of ops as a 4-byte big-endian operand; ++i
            // consumes it. For example, code(2, 7) gives 02 00 00 00 07, since write keeps only
            // the low 8 bits of each shift.
            if (ops[i] == 2 || ops[i] == 4 || ops[i] == 6)
            {
                int v = ops[++i];
                out.write(v >> 24);
                out.write(v >> 16);
                out.write(v >> 8);
                out.write(v);
            }
        }
        return out.toByteArray();
    }

    static int run(int... ops) throws Exception
    {
        // Clearing first makes slot A evaluate its new code instead of returning a kept result.
        clear();
        exprs[A] = code(ops);
        return eval(A);
    }

    @Test
    public void theShippedScriptsPickTheResourcesOfEachLoadingPass() throws Exception
    {
        int[] vars = (int[]) Game.get("GameWorld", "scriptVars");
        int var0 = vars[0];
        // scriptVars[0] picks the pass: with 4, script 2 is true and script 3 false; with 5 the
        // reverse. The old value is put back at the end.
        vars[0] = 4;
        clear();
        assertEquals("always", 1, eval(1));
        assertEquals("never", 0, eval(0));
        assertEquals("menu pass", 1, eval(2));
        assertEquals("not the game pass", 0, eval(3));
        vars[0] = 5;
        clear();
        assertEquals("not the menu pass", 0, eval(2));
        assertEquals("game pass", 1, eval(3));
        vars[0] = var0;
    }

    @Test
    public void operatorsTakeTheirOperandsInPushOrder() throws Exception
    {
        // The operands are 7 and then 3. The results 4, 2, 1 and 56 are 7 - 3, 7 / 3, 7 % 3 and 7
        // << 3, which shows the first value pushed is the left operand; the reverse order would
        // give -4, 0 and 3.
        assertEquals(4, run(2, 7, 2, 3, 23));
        assertEquals(2, run(2, 7, 2, 3, 26));
        assertEquals(1, run(2, 7, 2, 3, 27));
        assertEquals(0, run(2, 7, 2, 3, 16));
        assertEquals(1, run(2, 7, 2, 3, 17));
        assertEquals(56, run(2, 7, 2, 3, 20));
        // Opcode 7 pops three values: condition, then-value and else-value.
        assertEquals("cond ? then : else", 10, run(2, 1, 2, 10, 2, 20, 7));
        assertEquals("cond ? then : else", 20, run(2, 0, 2, 10, 2, 20, 7));
        assertEquals("or", 1, run(2, 0, 2, 5, 9));
        assertEquals("and", 0, run(2, 0, 2, 5, 10));
        assertEquals("not", 1, run(2, 0, 28));
    }

    @Test
    public void aScriptReadsVariablesAndOtherScriptsAndKeepsItsResultUntilCleared() throws Exception
    {
        int[] vars = (int[]) Game.get("GameWorld", "scriptVars");
        int var1 = vars[1];
        vars[1] = 6;
        // Script B compares variable 1 with 6 using opcode 14; script A compares script B's result
        // with 1 the same way. With 6, both give 1.
        exprs[B] = code(4, 1, 2, 6, 14);
        assertEquals(1, run(6, B, 2, 1, 14));
        vars[1] = 7;
        // No clear: A returns its kept 1 even though variable 1 is now 7.
        assertEquals("kept for the pass", 1, eval(A));
        // run clears first, so B rereads 7 and gives 0, and A then compares 0 with 1, which gives
        // 0.
        assertEquals("evaluated again", 0, run(6, B, 2, 1, 14));
        vars[1] = var1;
    }
}
