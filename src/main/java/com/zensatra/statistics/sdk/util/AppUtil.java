/*
 * Static helpers that read the app's first install time, its signing-certificate fingerprint,
 * bundled JSON assets and per-key counters in the "reportInfo" preferences, and turn a rule
 * configuration string into a RuleConfBean. getAppConfig reads a bundled asset and hands its text
 * to conversionConfWithStr. That method parses the text directly when Utils.isJson accepts it;
 * otherwise it decrypts the text with AesUtil, using a key built with Utils.stringToMd5 from the
 * lowercased SHA-1 fingerprint, and then parses the result. Failures are logged or swallowed and
 * reported as null or 0 rather than thrown.
 */
package com.zensatra.statistics.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.zensatra.statistics.ad.RuleConfBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

	/**
	 * Returns 0 when the package cannot be found.
	 */
	public static long  getAppFirstInstallTime(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0L;
		}
	}

	/**
	 * Builds an uppercase, colon-separated hex SHA-1 of the first signing certificate, e.g. digest
	 * bytes 0x0A and 0xFF become "0A:FF"; returns null if the package or algorithm lookup fails.
	 */
	private static String sHA1(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			byte[] cert = info.signatures[0].toByteArray();
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] digest = md.digest(cert);
			StringBuilder hexString = new StringBuilder();
			for (byte digestByte : digest) {
				String appendString = Integer.toHexString(0xFF & digestByte)
						.toUpperCase(Locale.US);
				// Pads single-digit bytes, so 0x0A yields "0A" rather than "A" and every byte
				// takes exactly two characters.
				if (appendString.length() == 1)
					hexString.append("0");
				hexString.append(appendString);
				hexString.append(":");
			}
			String result = hexString.toString();
			// Drops the colon appended after the last byte.
			return result.substring(0, result.length()-1);
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			Utils.logD(e.getMessage());
		}
		return null;
	}

	public static String getAssetsConfig(Context context,String key){
		// Returns null for a null context or a null or empty key, and also when the asset is
		// missing, is not valid JSON or lacks the key.
		if(context==null || key==null || key.isEmpty()) return null;

		AssetManager assetManager = context.getAssets();
		try (InputStream inputStream = assetManager.open("jzyx_config.json")) {
			// readLine strips line breaks and the lines are joined with no separator; JSON
			// tolerates this because a newline there can only be whitespace.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
				StringBuilder jsonStringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					jsonStringBuilder.append(line);
				}
				JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
				if (jsonObject.has(key)) {
					return jsonObject.getString(key);
				}
			}
		} catch (IOException | JSONException e) {
			Utils.logD(e.getMessage());
		}
		return null;
	}


	@SuppressWarnings("SpellCheckingInspection")
	public static String getBilibiliAdInfo(Context context){
		if(context==null) return null;

		AssetManager assetManager = context.getAssets();
		try (InputStream inputStream = assetManager.open("biligame_package_info.json")) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
				StringBuilder jsonStringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					jsonStringBuilder.append(line);
				}
				return jsonStringBuilder.toString();
			}
		} catch (IOException e) {
			// missing or unreadable asset: no info
		}
		return null;
	}

	public static int getChannelUidReportTime(Context context,String key){
		if(context == null) {
			Utils.logD("context null");
			return 0;
		}
		// Yields 0 for a key that was never saved.
		return context.getSharedPreferences("reportInfo", Context.MODE_PRIVATE).getInt(key, 0);
	}

	public static void saveChannelUidReportTime(Context context,String key,int times){
		if(context == null) {
			Utils.logD("context null");
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("reportInfo", Context.MODE_PRIVATE).edit();
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.putInt(key, times).apply();
	}

	public static RuleConfBean getAppConfig(Context context){
		if(context==null){
			Utils.logD("getAppConfig: context is null");
			return null;
		}

		AssetManager assetManager = context.getAssets();
		// The asset text may be plain JSON or an encrypted string; conversionConfWithStr decides
		// which.
		try (InputStream inputStream = assetManager.open("woobest_tf_conf.json")) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
				StringBuilder jsonStringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					jsonStringBuilder.append(line);
				}
				return conversionConfWithStr(context,jsonStringBuilder.toString());
			}
		} catch (IOException e) {
			Utils.logD("Error reading or opening woobest_tf_conf.json - " + e.getMessage());
		}
		return null;
	}



	/**
	 * Blank input, a missing fingerprint or an empty decryption result all give null.
	 */
	public static RuleConfBean conversionConfWithStr(Context context,String str){
		if(Utils.isBlank(str)){
			return null;
		}
		if(Utils.isJson(str)){
			return conversionConf(str);
		}
		String shaStr = sHA1(context);
		if(Utils.isBlank(shaStr)){
			return null;
		}
		String key = Utils.stringToMd5(shaStr.toLowerCase());
		String json = AesUtil.decrypt(str,key);
		if(Utils.isBlank(json)){
			return null;
		}
		return conversionConf(json);
	}
	/**
	 * Same flow with a key supplied by the caller; a blank key returns null even when the text is
	 * plain JSON, because that check comes first.
	 */
	public static RuleConfBean conversionConfWithStr(String str,String key){
		if(Utils.isBlank(str)||Utils.isBlank(key)){
			return null;
		}
		if(Utils.isJson(str)){
			return conversionConf(str);
		}
		String json = AesUtil.decrypt(str,key);
		if(Utils.isBlank(json)){
			return null;
		}
		return conversionConf(json);
	}

	/**
	 * ad_channel, config and rules are set only when all three keys are present. Missing rule
	 * fields take defaults: mode 0, percent 100, rate 1, max_suffix "0" (stored through
	 * setSuffix), and 0 for expires_time, stop_time, max_amount and times.
	 */
	private static RuleConfBean conversionConf(String json){
		if(Utils.isBlank(json)){
			return null;
		}
		try {
			RuleConfBean ruleConfBean = new RuleConfBean();
			JSONObject jsonObject = new JSONObject(json);
			if(jsonObject.has("ad_channel") && jsonObject.has("rules") && jsonObject.has("config")){
				ruleConfBean.setAd_channel(jsonObject.getString("ad_channel"));
				ruleConfBean.setConfig(jsonObject.getString("config"));
				JSONObject rulesObject = jsonObject.getJSONObject("rules");
				RuleConfBean.RulesBean rulesBean = new RuleConfBean.RulesBean();
				rulesBean.setMode(rulesObject.has("mode")?rulesObject.getInt("mode"):0);
				rulesBean.setPercent(rulesObject.has("percent")?rulesObject.getInt("percent"):100);
				rulesBean.setRate(rulesObject.has("rate")?rulesObject.getInt("rate"):1);
				rulesBean.setExpires_time(rulesObject.has("expires_time")?rulesObject.getInt("expires_time"):0);
				rulesBean.setStop_time(rulesObject.has("stop_time")?rulesObject.getInt("stop_time"):0);
				rulesBean.setSuffix(rulesObject.has("max_suffix")?rulesObject.getString("max_suffix"):"0");
				rulesBean.setMax_amount(rulesObject.has("max_amount")?rulesObject.getInt("max_amount"):0);
				rulesBean.setTimes(rulesObject.has("times")?rulesObject.getInt("times"):0);
				ruleConfBean.setRules(rulesBean);
			}
			// An empty array leaves the list unset. A non-integer element makes getInt throw, and
			// the JSONException turns the whole result into null.
			if(jsonObject.has("only_allow")){
				JSONArray jsonArray1 = jsonObject.getJSONArray("only_allow");
				if(jsonArray1.length()>0){
					ArrayList<Integer> allowList = new ArrayList<>();
					for(int i = 0;i<jsonArray1.length();i++){
						int id = jsonArray1.getInt(i);
						allowList.add(id);
					}
					ruleConfBean.setOnly_allow(allowList);
				}
			}
			if(jsonObject.has("only_deny")){
				JSONArray jsonArray1 = jsonObject.getJSONArray("only_deny");
				if(jsonArray1.length()>0){
					ArrayList<Integer> denyList = new ArrayList<>();
					for(int i = 0;i<jsonArray1.length();i++){
						int id = jsonArray1.getInt(i);
						denyList.add(id);
					}
					ruleConfBean.setOnly_deny(denyList);
				}
			}
			if(jsonObject.has("only_effects")){
				JSONArray jsonArray1 = jsonObject.getJSONArray("only_effects");
				if(jsonArray1.length()>0){
					ArrayList<Integer> effectList = new ArrayList<>();
					for(int i = 0;i<jsonArray1.length();i++){
						int id = jsonArray1.getInt(i);
						effectList.add(id);
					}
					ruleConfBean.setOnly_effects(effectList);
				}
			}
			if(jsonObject.has("products")){
				JSONArray jsonArray1 = jsonObject.getJSONArray("products");
				if(jsonArray1.length()>0){
					ArrayList<Integer> productList = new ArrayList<>();
					for(int i = 0;i<jsonArray1.length();i++){
						int id = jsonArray1.getInt(i);
						productList.add(id);
					}
					ruleConfBean.setProducts(productList);
				}
			}
			// A valid JSON object with none of the expected keys still produces a non-null, empty
			// bean; null comes only from a JSONException.
			return ruleConfBean;
		}catch (JSONException e){
			Utils.logD(e.getMessage());
			return null;
		}

	}
}
