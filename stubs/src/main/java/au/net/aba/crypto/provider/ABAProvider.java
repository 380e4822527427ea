package au.net.aba.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;

/**
 * Stand-in for the ABA JCE provider (au.net.aba, a third-party provider of the early JCE days; no
 * registry serves it). A java.security.Provider named "ABA" whose ciphers and secret key
 * factories hand on to the JDK's own implementations (the SunJCE provider).
 */
public final class ABAProvider extends Provider {
  private static final long serialVersionUID = 1L;

  private static final String JDK_PROVIDER = "SunJCE";

  private static final String[] CIPHERS = { "DES", "DESede", "AES", "Blowfish" };
  private static final String[] KEY_FACTORIES = { "DES", "DESede" };

  public ABAProvider() {
    super("ABA", "1.0", "ABA provider: ciphers and key factories handed on to the JDK's " + JDK_PROVIDER);
    for (String alg : CIPHERS) {
      putService(new DelegatingService(this, "Cipher", alg));
    }
    for (String alg : KEY_FACTORIES) {
      putService(new DelegatingService(this, "SecretKeyFactory", alg));
    }
  }

  private static Provider jdkProvider() throws NoSuchAlgorithmException {
    // Every cipher and key factory this stub offers is built by SunJCE, so each one fails with
    // NoSuchAlgorithmException when that provider is not installed, unlike the ABA provider, which
    // carries its own algorithm code and needs no other provider.
    Provider p = Security.getProvider(JDK_PROVIDER);
    if (p == null) {
      throw new NoSuchAlgorithmException("The JDK provider " + JDK_PROVIDER + " is not installed");
    }
    return p;
  }

  private static final class DelegatingService extends Provider.Service {
    DelegatingService(Provider provider, String type, String algorithm) {
      super(provider, type, algorithm, DelegatingService.class.getName(), null, null);
    }

    @Override
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
      if (getType().equals("Cipher")) {
        return new DelegatingCipherSpi(getAlgorithm());
      }
      return new DelegatingSecretKeyFactorySpi(SecretKeyFactory.getInstance(getAlgorithm(), jdkProvider()));
    }
  }

  /** a CipherSpi that builds the JDK cipher for algorithm/mode/padding and forwards every call */
  private static final class DelegatingCipherSpi extends CipherSpi {
    private final String algorithm;
    private String mode = null;
    private String padding = null;
    private Cipher cipher = null;

    DelegatingCipherSpi(String algorithm) {
      this.algorithm = algorithm;
    }

    private Cipher cipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
      if (cipher == null) {
        String transformation = algorithm;
        if (mode != null || padding != null) {
          transformation += "/" + (mode == null ? "ECB" : mode) + "/" + (padding == null ? "PKCS5Padding" : padding);
        }
        cipher = Cipher.getInstance(transformation, jdkProvider());
      }
      return cipher;
    }

    private Cipher cipherUnchecked() {
      try {
        return cipher();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      this.mode = mode;
      this.cipher = null;
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      this.padding = padding;
      this.cipher = null;
      try {
        cipher();
      } catch (NoSuchAlgorithmException e) {
        throw new NoSuchPaddingException(e.getMessage());
      }
    }

    @Override
    protected int engineGetBlockSize() {
      return cipherUnchecked().getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
      return cipherUnchecked().getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
      return cipherUnchecked().getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
      return cipherUnchecked().getParameters();
    }

    private InvalidKeyException keyException(Exception e) {
      InvalidKeyException ike = new InvalidKeyException(e.getMessage());
      ike.initCause(e);
      return ike;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      try {
        cipher().init(opmode, key, random);
      } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        throw keyException(e);
      }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
    {
      try {
        cipher().init(opmode, key, params, random);
      } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        throw keyException(e);
      }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
    {
      try {
        cipher().init(opmode, key, params, random);
      } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        throw keyException(e);
      }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return cipherUnchecked().update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException
    {
      return cipherUnchecked().update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException
    {
      return cipherUnchecked().doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
      return cipherUnchecked().doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
  }

  /** a SecretKeyFactorySpi that forwards every call to the JDK's factory */
  private static final class DelegatingSecretKeyFactorySpi extends SecretKeyFactorySpi {
    private final SecretKeyFactory factory;

    DelegatingSecretKeyFactorySpi(SecretKeyFactory factory) {
      this.factory = factory;
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
      return factory.generateSecret(keySpec);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
      return factory.getKeySpec(key, keySpec);
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
      return factory.translateKey(key);
    }
  }
}
