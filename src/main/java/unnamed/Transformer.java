/*
 * Abstract contract for turning bytes into a string with a key, plus setting the key and a
 * readiness check.
 */
package unnamed;

public abstract class Transformer
{
    protected Transformer()
    {

    }

    public abstract String transform(byte[] bytes, byte[] aes128Key, StringBuffer aes128KeyString);

    public abstract void setKey(String keyB64);

    public abstract boolean isReady();
}
