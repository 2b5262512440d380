/*
 * Integer codes naming ASN.1 value kinds such as strings, booleans, integers, choices, sets,
 * sequences, reals, object identifiers and open types, numbered consecutively from 0.
 */
package BraneFen;

public interface AsnType
{
    public static final int T_NULL = 0;
    public static final int T_CSTRING = 1;
    public static final int T_OSTRING = 2;
    public static final int T_BOOLEAN = 3;
    public static final int T_BSTRING = 4;
    public static final int T_ENUMERATED = 5;
    public static final int T_INTEGER = 6;
    public static final int T_CHOICE = 7;
    public static final int T_SET = 8;
    public static final int T_SET_OF = 9;
    public static final int T_SEQUENCE = 10;
    public static final int T_SEQUENCE_OF = 11;
    public static final int T_REAL = 12;
    public static final int T_RECURSIVE_REF = 13;
    public static final int T_OBJECTIDENTIFIER = 14;
    public static final int T_RELATIVE_OID = 15;
    public static final int T_OPENTYPE = 16;
    /**
     * Its value, 17, is one above the highest code before it.
     */
    public static final int T_BUTT = 17;
}
