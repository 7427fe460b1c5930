package com.elrador.configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.mortbay.jetty.security.Password;

public class ZumoKeystore {
    public static File getKeystoreFile() {
        return new File(AppSettings.getConfigDirectory().getAbsolutePath()
                + "/keystore");
    }

    public static String getKeystorePassword() {
        return Password.obfuscate("password");
    }

    public synchronized static void addPrivateKey(String alias,
            String base64encodedPKCS8PrivateKey,
            String base64encodedX509Certificate,
            String keyPassword) throws CertificateException,
            KeyStoreException, NoSuchAlgorithmException, FileNotFoundException,
            IOException, InvalidKeySpecException {
        // The Base64 text must decode to an RSA private key in PKCS#8 encoding; other key types
        // make generatePrivate throw InvalidKeySpecException.
        PrivateKey privateKey = KeyFactory.getInstance("RSA").
            generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(base64encodedPKCS8PrivateKey.getBytes())));
        
        Certificate cert = ((CertificateFactory.getInstance("X.509")).generateCertificate(new ByteArrayInputStream(Base64
                .decodeBase64(base64encodedX509Certificate.getBytes()))));
        // The entry's chain holds only this one certificate.
        Certificate chain[] = { cert };

        KeyStore keystore = loadKeyStore();

        // if someone obfuscated the password before passing it in we need to
        // de-obfuscate it
        if (StringUtils.startsWith(keyPassword, "OBF:")) {
            keyPassword = Password.deobfuscate(keyPassword);
        }

        // A key under an existing alias is removed and the file is saved before the new entry is
        // added, so an alias is never left with two entries.
        if (keystore.containsAlias(alias)) {
            keystore.deleteEntry(alias);
            saveKeyStore(keystore);
        }
        keystore.setKeyEntry(alias, privateKey, keyPassword.toCharArray(),
                chain);
        // No createKeystore call is needed first, because loadKeyStore starts an empty store when
        // the file does not exist.
        saveKeyStore(keystore);
    }

    public synchronized static void removePrivateKey(String alias)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore keystore = loadKeyStore();
        keystore.deleteEntry(alias);
        saveKeyStore(keystore);
    }

    public synchronized static KeyStore loadKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

        FileInputStream in = null;
        File keystoreFile = getKeystoreFile();
        // When the file is missing, in stays null, and KeyStore.load(null, ...) creates an empty
        // store instead of failing.
        if (keystoreFile.exists()) {
            in = new FileInputStream(keystoreFile);
        }
        try {
            keystore.load(in, Password.deobfuscate(getKeystorePassword())
                    .toCharArray());
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return keystore;
    }

    public synchronized static void saveKeyStore(KeyStore keystore)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, FileNotFoundException, IOException {
        // FileOutputStream truncates the file, so each save replaces the whole keystore on disk.
        OutputStream out = new FileOutputStream(getKeystoreFile());
        try {
            keystore.store(out, Password.deobfuscate(getKeystorePassword())
                    .toCharArray());
        } finally {
            out.close();
        }
    }
    
    public synchronized static void createKeystore() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        File keystoreFile = getKeystoreFile();
        // An existing file is left alone; only a missing one is written, as an empty store.
        if (!keystoreFile.exists()) {
            KeyStore keyStore = loadKeyStore();
            saveKeyStore(keyStore);
        }
    }

    public synchronized static void deleteKeystore() {
        File keystoreFile = getKeystoreFile();
        if (keystoreFile.exists()) {
            // The result of delete is ignored, so a failed delete goes unreported.
            keystoreFile.delete();
        }
    }

    public synchronized static void addTrustedCertificate(String alias,
            String base64encodedX509Certificate
    ) throws CertificateException, KeyStoreException,
            NoSuchAlgorithmException, IOException {
        // Makes sure the file exists before the certificate is decoded and the store is loaded.
        createKeystore();
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(
                        new ByteArrayInputStream(Base64
                                .decodeBase64(base64encodedX509Certificate
                                        .getBytes())));

        KeyStore keystore = loadKeyStore();

        if (keystore.containsAlias(alias)) {
            keystore.deleteEntry(alias);
            saveKeyStore(keystore);
        }
        // Unlike addPrivateKey, this stores a trusted certificate entry, which has no private key
        // and no key password.
        keystore.setCertificateEntry(alias, certificate);
        saveKeyStore(keystore);
    }
}
