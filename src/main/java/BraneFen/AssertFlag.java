/*
 * Bit flags kept in a line's assert flag field; each is a distinct power of two, so several can be
 * combined with bitwise OR, and NULL means no bit is set.
 */
package BraneFen;

public interface AssertFlag
{
    public static final int NULL = 0;
    public static final int T = 1;
    public static final int L = 2;
    public static final int V = 4;
    public static final int Star = 8;
    public static final int Content = 0x10;
    public static final int ErrLine = 0x20;
    public static final int MI = 0x40;//可原封不动的转码
    public static final int DUMMY = 0x80;
    public static final int TUNNEL_T = 0x100;
    public static final int TUNNEL_L = 0x200;
    public static final int TUNNEL_V = 0x400;
    public static final int TUNNEL_Star = 0x800;
    public static final int TUNNEL_C = 0x1000;
    public static final int Name = 0x10000;
    public static final int TUNNEL_Name = 0x20000;
    public static final int NullNode = 0x40000;
}
