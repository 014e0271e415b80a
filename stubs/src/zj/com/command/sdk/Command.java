// Stand-in for the zj Bluetooth printer SDK, which no registry serves here: only the members this app calls.
package zj.com.command.sdk;

/** ESC/POS command templates. The app changes ESC_ExclamationMark[2] (the print mode) in place. */
public class Command {

    /** ESC ! n: select print mode. */
    public static byte[] ESC_ExclamationMark = new byte[]{0x1B, 0x21, 0x00};

    /** GS V 66 n: feed and cut the paper. */
    public static byte[] GS_V_m_n = new byte[]{0x1D, 0x56, 0x42, 0x00};
}
