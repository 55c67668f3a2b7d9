/*
 * Pairs an integer kind with a value object; sameAs treats two as matching when kinds are equal
 * and values are equal by equals.
 */
package com.tf.cvcalc.doc;

public class TaggedValue
{
    private int kind;
    private Object value;
    public static int FLAG_1 = 0x0001;
    public static int FLAG_2 = 0x0002;
    public static int FLAG_4 = 0x0004;
    public static int FLAG_16 = 0x0010;

    public TaggedValue(int kind, Object value)
    {
        this.kind = kind;
        this.value = value;
    }

    public int getKind()
    {
        return kind;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * obj must be a TaggedValue whose value is not null, or the cast or the equals call throws.
     */
    public boolean sameAs(Object obj)
    {
        TaggedValue tv = (TaggedValue)obj;

        if (tv.kind != this.kind)
          return false;

        if (!tv.value.equals(this.value))
          return false;

        return true;
    }
}
