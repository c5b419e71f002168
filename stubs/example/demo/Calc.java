// Stand-in example for the engine's demo input (stubs/example/calc.sql): the routine class of
// calc.jar.
package demo;

public class Calc
{
    public static int add(int a, int b)
    {
        return a + b;
    }
}
