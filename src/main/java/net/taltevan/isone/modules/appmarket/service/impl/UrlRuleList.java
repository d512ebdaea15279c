/*
 * Holds an array of URL rule mappings behind package-private accessors, which neither copy nor
 * check it.
 */
package net.taltevan.isone.modules.appmarket.service.impl;

import net.taltevan.isone.modules.appmarket.bean.UrlRuleMapping;

    class UrlRuleList {
        UrlRuleMapping[] rules;

        UrlRuleMapping[] getRules() {
            return rules;
        }

        void setRules(UrlRuleMapping[] rules) {
            this.rules = rules;
        }
    }
