package testsupport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Builds the GSM SMS-DELIVER PDU a phone receives from an alphanumeric sender, body in UCS-2. */
public final class SmsPdu {
    private SmsPdu() {
    }

    public static byte[] deliver(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                          // no SMSC address
        pdu.write(0x04);                          // SMS-DELIVER, no more messages
        byte[] address = pack7bit(sender);
        // Seven bits per character, four per semi-octet, rounded up. For example, 5 characters
        // give 35 bits, so (35 + 3) / 4 = 9.
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0);                          // alphanumeric address
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                          // protocol id
        pdu.write(0x08);                          // UCS-2
        pdu.write(new byte[]{0x62, 0x21, 0x21, 0x21, 0x21, 0x21, 0x00}, 0, 7);
        // UTF-16BE matches UCS-2 for characters in the Basic Multilingual Plane. write keeps only
        // the low 8 bits of the length, so the body must stay within 255 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    private static byte[] pack7bit(String text) {
        // Rounds the bit count up to whole bytes. For example, 5 characters give 35 bits and (35 +
        // 7) / 8 = 5 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Only the low 7 bits of each character are kept.
            int septet = text.charAt(i) & 0x7F;
            // Septets are packed from the low bits up. When one starts past bit 1 of a byte, its
            // high bits spill into the next byte. For example, i = 2 starts at bit 14: 2 bits go
            // into byte 1 and 5 into byte 2.
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            if (bit % 8 > 1) packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
        }
        return packed;
    }
}
