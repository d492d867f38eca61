/*
 * Holds one parsed ad-rule configuration: two strings, a nested RulesBean and four integer lists,
 * filled through setters by AppUtil's conversion and read through getters. The bean sets no
 * defaults itself, so unset object fields stay null and unset ints stay 0; any other default comes
 * from the converter.
 */
package com.zensatra.statistics.ad;

import java.util.List;

/**
 * The ad-rule config, as AppUtil.conversionConf parses it.
 */
public class RuleConfBean {

    /**
     * AppUtilTest shows the converter leaving this null when the JSON has no config key, even
     * though ad_channel itself is present.
     */
    private String ad_channel;
    private String config;
    /**
     * Null in that same no-config case, so callers reading rule values need a null check first.
     */
    private RulesBean rules;
    /**
     * A non-integer element here, such as "x", makes the whole conversion return null rather than
     * a partly filled bean.
     */
    private List<Integer> only_allow;
    private List<Integer> only_deny;
    private List<Integer> only_effects;
    /**
     * An empty JSON array ends up here as null, not as an empty list.
     */
    private List<Integer> products;

    public String getAd_channel() {
        return ad_channel;
    }

    public void setAd_channel(String ad_channel) {
        this.ad_channel = ad_channel;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public RulesBean getRules() {
        return rules;
    }

    public void setRules(RulesBean rules) {
        this.rules = rules;
    }

    public List<Integer> getOnly_allow() {
        return only_allow;
    }

    public void setOnly_allow(List<Integer> only_allow) {
        this.only_allow = only_allow;
    }

    public List<Integer> getOnly_deny() {
        return only_deny;
    }

    public void setOnly_deny(List<Integer> only_deny) {
        this.only_deny = only_deny;
    }

    public List<Integer> getOnly_effects() {
        return only_effects;
    }

    public void setOnly_effects(List<Integer> only_effects) {
        this.only_effects = only_effects;
    }

    public List<Integer> getProducts() {
        return products;
    }

    public void setProducts(List<Integer> products) {
        this.products = products;
    }

    /**
     * For an empty rules object the converter yields mode 0, percent 100, rate 1, suffix "0" and
     * times 0; percent, rate and suffix differ from Java's field defaults, so those values are set
     * by the conversion.
     */
    public static class RulesBean {

        private int mode;
        private int percent;
        private int rate;
        private int expires_time;
        private int stop_time;
        private String suffix;
        private int max_amount;
        private int times;

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getPercent() {
            return percent;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public int getRate() {
            return rate;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public int getExpires_time() {
            return expires_time;
        }

        public void setExpires_time(int expires_time) {
            this.expires_time = expires_time;
        }

        public int getStop_time() {
            return stop_time;
        }

        public void setStop_time(int stop_time) {
            this.stop_time = stop_time;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public int getMax_amount() {
            return max_amount;
        }

        public void setMax_amount(int max_amount) {
            this.max_amount = max_amount;
        }

        public int getTimes() {
            return times;
        }

        public void setTimes(int times) {
            this.times = times;
        }
    }
}
