package virtualcard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Stand-in for a contactless card lying on a PC/SC reader: it connects to vsmartcard's vpcd
 * (the virtual reader inside pcscd) on localhost and answers the reader commands the engine's
 * CardReader sends: GET UID (FF CA), load key (FF 82), authenticate (FF 86), read binary (FF B0)
 * and update binary (FF D6). It is a MIFARE Classic 1K (all keys FFFFFFFFFFFF) or an NTAG213.
 * The card is on the reader while connected; starting it again is a new tap.
 *
 * java stubs/virtualcard/VirtualCard.java [classic|ntag] [uidHex] [port]
 */
public class VirtualCard {

    public static void main(String[] args) throws Exception {
        boolean classic = args.length < 1 || !args[0].equals("ntag");
        HexFormat hex = HexFormat.of();
        byte[] uid = hex.parseHex(args.length > 1 ? args[1] : classic ? "A1B2C3D4" : "04A1B2C3D4E5F6");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 35963;
        // PC/SC part 3 ATR of a storage card: card name 0001 = MIFARE Classic 1K, 0003 = Ultralight/NTAG
        byte[] atr = hex.parseHex("3B8F8001804F0CA00000030603" + (classic ? "0001" : "0003") + "0000000000");
        atr[19] = 0;
        for (int i = 1; i < 19; i++) atr[19] ^= atr[i];
        byte[] mem = new byte[classic ? 1024 : 180];
        if (classic) {
            System.arraycopy(uid, 0, mem, 0, uid.length);
            for (int s = 0; s < 16; s++) Arrays.fill(mem, s * 64 + 48, s * 64 + 64, (byte) 0xFF);
            for (int s = 0; s < 16; s++) { mem[s * 64 + 54] = (byte) 0xFF; mem[s * 64 + 55] = 0x07; mem[s * 64 + 56] = (byte) 0x80; mem[s * 64 + 57] = 0x69; }
        } else {
            System.arraycopy(uid, 0, mem, 0, uid.length);
            mem[12] = (byte) 0xE1; mem[13] = 0x10; mem[14] = 0x12;  // capability container: 144 data bytes
        }
        while (true) {
            try (Socket so = new Socket("127.0.0.1", port)) {
                boolean told = false;
                DataInputStream in = new DataInputStream(so.getInputStream());
                DataOutputStream out = new DataOutputStream(so.getOutputStream());
                byte[] key = null;
                int auth = -1;
                while (true) {
                    byte[] a = new byte[in.readUnsignedShort()];
                    in.readFully(a);
                    byte[] r;
                    if (a.length == 1) {            // vpcd control: 0 off, 1 on, 2 reset, 4 ATR
                        if (a[0] != 4) { auth = -1; continue; }
                        r = atr;
                        if (!told) System.out.println("virtual card " + hex.formatHex(uid) + " on the reader");
                        told = true;
                    } else {
                        int ins = a[1] & 0xFF, p = a[3] & 0xFF, at = p * (classic ? 16 : 4), n = a.length > 4 ? a[4] & 0xFF : 0;
                        r = new byte[]{0x6D, 0};
                        if (a[0] != (byte) 0xFF) r = new byte[]{0x6E, 0};
                        else if (ins == 0xCA) r = cat(uid);
                        else if (ins == 0x82 && n == 6) { key = Arrays.copyOfRange(a, 5, 11); r = cat(); }
                        else if (ins == 0x86 && classic) {
                            int b = a[7] & 0xFF, t = b / 4 * 64 + 48 + (a[8] == 0x61 ? 10 : 0);
                            auth = b < 64 && Arrays.equals(key, Arrays.copyOfRange(mem, t, t + 6)) ? b / 4 : -1;
                            r = auth < 0 ? new byte[]{0x63, 0} : cat();
                        } else if (ins == 0xB0 || ins == 0xD6) {
                            int len = ins == 0xB0 ? (n == 0 ? 16 : n) : n;
                            if (classic && p / 4 != auth) r = new byte[]{0x69, (byte) 0x82};
                            else if (at + len > mem.length || ins == 0xD6 && (p == 0 || (classic ? p % 4 == 3 : p < 4)))
                                r = new byte[]{0x6A, (byte) 0x82};
                            else if (ins == 0xB0) r = cat(Arrays.copyOfRange(mem, at, at + len));
                            else { System.arraycopy(a, 5, mem, at, len); r = cat(); }
                        }
                    }
                    out.writeShort(r.length);
                    out.write(r);
                    out.flush();
                }
            } catch (Exception e) {
                Thread.sleep(500);   // no reader yet, or it went away: try again
            }
        }
    }

    static byte[] cat(byte... d) {
        byte[] r = Arrays.copyOf(d, d.length + 2);
        r[d.length] = (byte) 0x90;
        return r;
    }
}
