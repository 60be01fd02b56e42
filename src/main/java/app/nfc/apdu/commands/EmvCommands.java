/*
 * Holds command byte sequences as public static constants and groups them into lookup arrays that
 * the static initialiser builds. CMD_USB_READ lists seven single commands in a fixed order, and
 * CMD_READ_LENGTH holds one integer per position of that list. CMD_READ_DATA nests four command
 * sequences, some of whose entries come from NFcCmd.INSTANCE. The hex-string fields are parsed by
 * BytesUtils.hexStringToBytes when the class loads.
 */
package app.nfc.apdu.commands;

import com.vallerex.constants.NFcCmd;
import com.vallerex.utils.BytesUtils;

public final class EmvCommands {

    /**
     * Gives access to the two getter methods; the object has no fields of its own.
     */
    public static final EmvCommands INSTANCE = new EmvCommands();

    public static final byte[][] CMD_USB_READ;
    public static final byte[] ONE_BYTE_CMD = new byte[]{32, 1};
    public static final byte[] READ_DN_CMD = new byte[]{32, 2};
    public static final byte[] AUTH_STEP1_CMD = new byte[]{32, 3};
    public static final byte[] FOUR_BYTE_CMD = new byte[]{32, 4};
    public static final byte[] AUTH_STEP2_CMD = new byte[]{32, 5};
    /**
     * The third byte varies across the four sector reads: 17, 18, 19 and 33.
     */
    public static final byte[] READ_SECTOR_11_CMD = new byte[]{32, 6, 17};
    public static final byte[] READ_SECTOR_12_CMD = new byte[]{32, 6, 18};
    public static final byte[] READ_SECTOR_13_CMD = new byte[]{32, 6, 19};
    public static final byte[] READ_SECTOR_21_CMD = new byte[]{32, 6, 33};
    public static final byte[] RECORD_HEADER = new byte[]{16, 2, 2};
    public static final byte[] STATUS_CMD = new byte[]{48, 1};
    public static final Integer[] CMD_READ_LENGTH;
    /**
     * Parsed from hex text at class load; its 40 hex digits give a 20-byte array.
     */
    public static final byte[] SELECT_PSE = BytesUtils.hexStringToBytes("00A404000E315041592E5359532E444446303100");
    /**
     * Differs from SELECT_PSE only in the first data byte, 0x32 instead of 0x31.
     */
    public static final byte[] SELECT_PPSE = BytesUtils.hexStringToBytes("00A404000E325041592E5359532E444446303100");
    public static final byte[] READ_RECORD_A = BytesUtils.hexStringToBytes("00B2010C00");
    public static final byte[] SELECT_AID_DEBIT = BytesUtils.hexStringToBytes("00A4040008A00000033301010100");
    public static final byte[] SELECT_AID_CREDIT = BytesUtils.hexStringToBytes("00A4040008A00000033301010200");
    public static final byte[] READ_RECORD_B = BytesUtils.hexStringToBytes("00B2011400");
    /**
     * Java bytes are signed, so values above 127 appear negative: -96 here is 0xA0, and -128 below
     * is 0x80.
     */
    public static final byte[] GET_RESPONSE_HDR = new byte[]{0, -96};
    public static final byte[] GET_DATA_A = new byte[]{-86, 0, 112};

    /* ── Response / read-record templates ──────── */

    public static final byte[] ACK_TEMPLATE_A = new byte[]{-86, 0, 99, -1, 20, 2};

    public static final byte[] ACK_TEMPLATE_B = new byte[]{-86, 0, 99, 0, 20, 2};

    public static final byte[] READ_TEMPLATE = new byte[]{-86, 0, 114, 0, 50, 0, 50, 1};

    public static final byte[] GET_DATA_B = new byte[]{-86, 0, 111};
    public static final byte[] GET_DATA_C = new byte[]{-86, 0, 121};
    public static final byte[] GET_DATA_D = new byte[]{-86, 0, -124};
    public static final byte[] SELECT_FILE_6011 = new byte[]{0, -92, 0, 0, 2, 96, 17};
    public static final byte[] SELECT_FILE_6012 = new byte[]{0, -92, 0, 0, 2, 96, 18};
    /**
     * READ_6012_REST repeats this command's last byte, 0xA0, as its fourth byte; the two commands
     * sit in this order inside SECTOR_12_READ.
     */
    public static final byte[] READ_6012_FIRST = new byte[]{-128, -80, 0, 0, -96};
    public static final byte[] READ_6012_REST = new byte[]{-128, -80, 0, -96, 96};
    public static final byte[] SELECT_FILE_6013 = new byte[]{0, -92, 0, 0, 2, 96, 19};
    public static final byte[] SELECT_FILE_6021 = new byte[]{0, -92, 0, 0, 2, 96, 33};
    public static final byte[][] SECTOR_11_READ;
    public static final byte[][] SECTOR_12_READ;
    public static final byte[][] SECTOR_13_READ;
    public static final byte[][] SECTOR_21_READ;
    public static final byte[][][] CMD_READ_DATA;

    /* ── Helper look-ups ──────────────────────────────── */

    public final byte[] getOneByteCmd() {
        // Returns the static array itself, not a copy, so the caller holds the same object as
        // ONE_BYTE_CMD.
        return ONE_BYTE_CMD;
    }

    public final byte[] getStatusCmd() {
        // Same shared-array return as getOneByteCmd, here for STATUS_CMD.
        return STATUS_CMD;
    }

    /* ── Class initialiser ────── */

    static {
        // Positions 3 to 6 hold the four sector reads in the order 11, 12, 13, 21, which matches
        // the order of the entries in CMD_READ_DATA.
        CMD_USB_READ = new byte[][]{
                READ_DN_CMD,
                AUTH_STEP1_CMD,
                AUTH_STEP2_CMD,
                READ_SECTOR_11_CMD,
                READ_SECTOR_12_CMD,
                READ_SECTOR_13_CMD,
                READ_SECTOR_21_CMD
        };

        // Seven entries, the same count as CMD_USB_READ; values run from 2 to 1024.
        CMD_READ_LENGTH = new Integer[]{34, 18, 2, 214, 256, 1024, 1024};

        // Java runs static initialisers in text order, so this block sees the SELECT_FILE_* and
        // READ_6012_* fields already set; declaring one below this block would put null into its
        // sequence.
        SECTOR_11_READ = new byte[][]{
                SELECT_FILE_6011,
                NFcCmd.INSTANCE.getCMD_Read11()
        };
        // The only sequence here with no NFcCmd entry: the select is followed by the two READ_6012
        // commands from this class.
        SECTOR_12_READ = new byte[][]{
                SELECT_FILE_6012,
                READ_6012_FIRST,
                READ_6012_REST
        };
        // The select is followed by five reads from NFcCmd.INSTANCE in a fixed order.
        SECTOR_13_READ = new byte[][]{
                SELECT_FILE_6013,
                NFcCmd.INSTANCE.getCMD_OneRead(),
                NFcCmd.INSTANCE.getCMD_TwoRead(),
                NFcCmd.INSTANCE.getCMD_ThreeRead(),
                NFcCmd.INSTANCE.getCMD_FourRead(),
                NFcCmd.INSTANCE.getCMD_FiveRead()
        };
        // Differs from SECTOR_13_READ only in its first command.
        SECTOR_21_READ = new byte[][]{
                SELECT_FILE_6021,
                NFcCmd.INSTANCE.getCMD_OneRead(),
                NFcCmd.INSTANCE.getCMD_TwoRead(),
                NFcCmd.INSTANCE.getCMD_ThreeRead(),
                NFcCmd.INSTANCE.getCMD_FourRead(),
                NFcCmd.INSTANCE.getCMD_FiveRead()
        };
        // Indexes 0 to 3 follow sectors 11, 12, 13 and 21, and the inner sequences hold 2, 3, 6
        // and 6 commands, the same counts as the rows of READ_LENGTH_TABLE.
        CMD_READ_DATA = new byte[][][]{
                SECTOR_11_READ,
                SECTOR_12_READ,
                SECTOR_13_READ,
                SECTOR_21_READ
        };
    }
}
