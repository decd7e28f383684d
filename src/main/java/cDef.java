/**
 * Holds a fixed list of device model names as a shared constant.
 */
public class cDef {
    public static final String[] deviceNames = { "6600", "7650", "3650", "3660", "N-GAGE", "Other" };
}
