/* Stand-in for the API 36 platform class android.crypto.hpke.Message, absent from the SDK 35 host. */
package android.crypto.hpke;

public final class Message {
    private final byte[] encapsulated;
    private final byte[] ciphertext;

    public Message(byte[] encapsulated, byte[] ciphertext) {
        this.encapsulated = encapsulated;
        this.ciphertext = ciphertext;
    }

    public byte[] getEncapsulated() {
        return encapsulated;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }
}
