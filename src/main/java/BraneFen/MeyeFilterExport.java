/*
 * Loads a filter adapter library when constructed, then lets callers attach filter rules, test
 * message bytes against them, check whether rules are attached and detach them, each through one
 * native call.
 */
package BraneFen;

public class MeyeFilterExport extends MeyeCommonExport
{
    /**
     * Kept here as well because the parent's copy is private; attachFilterRule passes it to native
     * code.
     */
    private String  m_strDllPath;

    public MeyeFilterExport(String strDllPath, String strLibPath)
    {
        super(strDllPath);
        m_strDllPath = strDllPath;
        StringBuffer strBufLibPath;
        if(strLibPath.length() == 0)
            strBufLibPath = new StringBuffer(new java.io.File("FilterAdapter.dll").getAbsolutePath());
        else
        {
            strBufLibPath = new StringBuffer(strLibPath.replace('\\', '/'));
            if(strBufLibPath.charAt(strBufLibPath.length() - 1) != '/')
            {
                strBufLibPath.append('/');
            }
            strBufLibPath.append("FilterAdapter.dll");
        }

        // System.load throws UnsatisfiedLinkError if the library is missing, so the constructor
        // fails before printing success.
        System.load(strBufLibPath.toString());
        System.out.print("Load FilterAdapter Library success.");
        System.out.println();
    }
    private native boolean isAttachNative();
    private native boolean detachFilterRuleNative();
    private native int filterMessageNative(byte msgcontent[]);
    private native boolean attachFilterRuleNative(String strDllPath, String strFilterRules[][]);

    public boolean isAttach()
    {
        return isAttachNative();
    }

    public boolean detachFilterRule()
    {
        return detachFilterRuleNative();
    }

    public int filterMessage(byte msgcontent[])
    {
        return filterMessageNative(msgcontent);
    }
    
    public boolean attachFilterRule(String strFilterRules[][])
    {
        return attachFilterRuleNative(m_strDllPath, strFilterRules);
    }

}
