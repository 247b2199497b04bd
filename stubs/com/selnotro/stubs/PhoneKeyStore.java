/*
 * Stand-in for the phone's "AndroidKeyStore" provider, which Robolectric lacks. Keys live in this
 * process's memory. Only what the app calls is here: KeyStore load, containsAlias, getCertificate
 * (for its public key), getKey and deleteEntry; "EC" key pairs (made by BouncyCastle's generator)
 * and "AES" keys (from SecureRandom) made from a KeyGenParameterSpec.
 */
package com.selnotro.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class PhoneKeyStore extends Provider {
    /** Alias to a KeyPair or a SecretKey. */
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    private PhoneKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the phone's keystore");
        service("KeyStore", "AndroidKeyStore", Store::new);
        service("KeyPairGenerator", "EC", PairGenerator::new);
        service("KeyGenerator", "AES", AesGenerator::new);
    }

    private void service(String type, String algorithm, Supplier<Object> make) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return make.get(); }
        });
    }

    /** Registers the stand-in with no keys, as on a phone fresh from the factory. */
    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new PhoneKeyStore());
    }

    private static String alias(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
        return ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    /** A key pair's certificate; the app reads only its public key. */
    private static final class PhoneCertificate extends Certificate {
        private final PublicKey key;
        PhoneCertificate(PublicKey key) { super("X.509"); this.key = key; }
        @Override public PublicKey getPublicKey() { return key; }
        /**
         * Unlike the phone's keystore certificate, this one has no encoded form and cannot be
         * verified: getEncoded and both verify methods throw. Only getPublicKey and toString work.
         */
        @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "Phone keystore certificate " + key.getAlgorithm(); }
    }

    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = KEYS.get(alias);
            // The keys handed out are ordinary BouncyCastle or SecretKeySpec objects whose
            // getEncoded gives the raw key bytes. Keys from the phone's keystore do not reveal
            // their material this way.
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object entry = KEYS.get(alias);
            return entry instanceof KeyPair ? new PhoneCertificate(((KeyPair) entry).getPublic()) : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        /**
         * Creation dates and imported entries are not kept. These calls throw, where the phone's
         * keystore would answer them or store the entry.
         */
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    private static final class PairGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private KeyPairGenerator generator;
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(spec);
            // Robolectric's sandbox leaves the JDK's SunEC generator unusable; BouncyCastle's is there.
            try { generator = KeyPairGenerator.getInstance("EC", "BC"); }
            catch (Exception e) { throw new InvalidAlgorithmParameterException(e); }
            // Only the spec's alias and its curve reach the key. Purposes, digests and
            // user-authentication settings are never enforced, so a key made here can be used for
            // any operation.
            generator.initialize(((KeyGenParameterSpec) spec).getAlgorithmParameterSpec(), random);
        }
        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec expected"); }
        @Override public KeyPair generateKeyPair() {
            KeyPair pair = generator.generateKeyPair();
            KEYS.put(alias, pair);
            return pair;
        }
    }

    private static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(spec);
            if (random != null) this.random = random;
        }
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec expected"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec expected"); }
        @Override protected SecretKey engineGenerateKey() {
            // The key size in the spec is ignored, so every AES key here is 256 bits.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
