/*
 * Prints an error message to standard output after a fixed prefix with no separator, and forwards
 * native library setup to MeyeExplainExport.initLibraryPath.
 */
package BraneFen;

public class ErrorShow
{
    static public void printMsg(String Msg)
    {
        System.out.print("basic error show");
        System.out.print(Msg);
        System.out.println();
    }
    static public void initLibraryPath(String strLibPath, String strCodecPath)
    {
    	MeyeExplainExport.initLibraryPath(strLibPath, strCodecPath);
    }

    public static native void initNative(String path);
}
