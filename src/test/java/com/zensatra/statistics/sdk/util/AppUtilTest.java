/*
 * Checks AppUtil's config conversion, asset lookups, per-key report counter and install time in
 * the test environment. Encrypted fixtures are made with javax.crypto and java.util.Base64 in the
 * same AES/ECB/PKCS5Padding form that AesUtil.decrypt reads. The key the context overload accepts
 * is derived here as the SHA-1 of the signing certificate in colon-separated lowercase hex, then
 * the MD5 of that text as 32 lowercase hex characters.
 */
package com.zensatra.statistics.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.zensatra.statistics.ad.RuleConfBean;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    private static final String CONF = "{\"ad_channel\":\"ch\",\"config\":\"c1\","
            + "\"rules\":{\"mode\":2,\"percent\":50,\"max_suffix\":\"9\"},\"only_allow\":[1,2]}";
    /**
     * 32 ASCII characters give 32 UTF-8 bytes, so SecretKeySpec makes an AES-256 key.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    private static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Joins two-digit hex bytes with the separator, so bytes 0x0a and 0xff with ":" give 0a:ff;
     * %02x prints a negative byte as its unsigned value, so no mask is needed.
     */
    private static String hex(byte[] bytes, String separator) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(hex.length() > 0 ? separator : "").append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void getAppConfigReadsThePlainAsset() {
        RuleConfBean bean = AppUtil.getAppConfig(app);
        // These are the values getAppConfig returns in the test environment.
        assertEquals("toutiao", bean.getAd_channel());
        assertEquals("cfg_2026", bean.getConfig());
        assertEquals(80, bean.getRules().getPercent());
        assertEquals("5", bean.getRules().getSuffix());
        assertEquals(Arrays.asList(301, 302, 303), bean.getOnly_effects());
        assertEquals(Arrays.asList(7), bean.getProducts());
    }

    @Test
    public void encryptedConfigIsDecryptedWithTheSigningCertificateKey() throws Exception {
        byte[] cert = "test signing certificate".getBytes(StandardCharsets.UTF_8);
        // Installs one signing certificate, which the context overload turns into its decryption
        // key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
        String fingerprint = hex(MessageDigest.getInstance("SHA-1").digest(cert), ":");
        String key = hex(MessageDigest.getInstance("MD5").digest(fingerprint.getBytes(StandardCharsets.UTF_8)), "");

        RuleConfBean bean = AppUtil.conversionConfWithStr(app, encrypt(CONF, key));
        assertEquals("ch", bean.getAd_channel());
        assertEquals(Arrays.asList(1, 2), bean.getOnly_allow());
        // The same text encrypted with KEY gives null, so this overload uses only the
        // certificate-derived key.
        assertNull(AppUtil.conversionConfWithStr(app, encrypt(CONF, KEY)));
    }

    @Test
    public void conversionWithAGivenKey() throws Exception {
        // Plain JSON is accepted with a key, and cipher text is decrypted first; a wrong key, a
        // blank key even for plain JSON, or text that is neither JSON nor Base64 cipher text all
        // yield null.
        assertEquals("ch", AppUtil.conversionConfWithStr(CONF, KEY).getAd_channel());
        assertEquals("ch", AppUtil.conversionConfWithStr(encrypt(CONF, KEY), KEY).getAd_channel());
        assertNull(AppUtil.conversionConfWithStr(encrypt(CONF, KEY), "fedcba9876543210fedcba9876543210"));
        assertNull(AppUtil.conversionConfWithStr(CONF, " "));
        assertNull(AppUtil.conversionConfWithStr("not base64 !", KEY));
    }

    @Test
    public void conversionRules() {
        RuleConfBean.RulesBean rules = AppUtil.conversionConfWithStr(
                "{\"ad_channel\":\"a\",\"config\":\"b\",\"rules\":{}}", KEY).getRules();
        assertEquals(0, rules.getMode());
        assertEquals(100, rules.getPercent());
        assertEquals(1, rules.getRate());
        assertEquals("0", rules.getSuffix());
        assertEquals(0, rules.getTimes());

        // Without a config key, ad_channel and rules stay null while the lists are still read, and
        // the empty products array becomes null.
        RuleConfBean noConfig = AppUtil.conversionConfWithStr(
                "{\"ad_channel\":\"a\",\"rules\":{},\"only_deny\":[3],\"products\":[]}", KEY);
        assertNull(noConfig.getRules());
        assertNull(noConfig.getAd_channel());
        assertEquals(Arrays.asList(3), noConfig.getOnly_deny());
        assertNull(noConfig.getProducts());

        // One non-integer list element fails the whole conversion.
        assertNull(AppUtil.conversionConfWithStr("{\"only_allow\":[1,\"x\"]}", KEY));
    }

    @Test
    public void assetsConfigAndChannelInfo() {
        // app_id is found in the assets config; an absent key or an empty key gives null.
        assertEquals("10086", AppUtil.getAssetsConfig(app, "app_id"));
        assertNull(AppUtil.getAssetsConfig(app, "absent"));
        assertNull(AppUtil.getAssetsConfig(app, ""));
        // Channel info comes back as raw JSON text, spacing included, not parsed.
        assertEquals("{\"game_id\": \"8848\", \"package_name\": \"com.example.game\", \"channel_id\": \"1\"}",
                AppUtil.getBilibiliAdInfo(app));
    }

    @Test
    public void reportCounterIsKeptPerKey() {
        // Counters are kept per key, and a key never saved reads 0.
        assertEquals(0, AppUtil.getChannelUidReportTime(app, "uid_a"));
        AppUtil.saveChannelUidReportTime(app, "uid_a", 3);
        assertEquals(3, AppUtil.getChannelUidReportTime(app, "uid_a"));
        assertEquals(0, AppUtil.getChannelUidReportTime(app, "uid_b"));
    }

    @Test
    public void firstInstallTimeComesFromThePackage() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 5678L;
        assertEquals(5678L, AppUtil.getAppFirstInstallTime(app));
    }
}
