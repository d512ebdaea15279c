/*
 * Keeps one stored list of URL rewrite rules and resolves a URL to the first rule whose regex
 * matches all of it. Each rule pairs a regex for incoming URLs with a replacement pattern and a
 * target app. Every rule lives in one JSON document under the "urlRules" key, so each add or
 * delete reads the whole list, edits a copy and writes the whole document back. Compiled regexes
 * are cached in memory by pattern text, shared across calls and guarded by locking the cache
 * itself. The engine must be set before use.
 */
package net.taltevan.isone.modules.appmarket.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.isone.modules.appmarket.bean.UrlRuleMapping;
import net.taltevan.isone.modules.appmarket.bean.UrlTarget;
import net.taltevan.isone.modules.appmarket.service.IUrlRuleService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class NormalUrlRuleService implements IUrlRuleService {

    IPigeonEngine pigeon;

    /**
     * Holds at most 5000 patterns; once a put makes the size 5001 the eldest entry is dropped. The
     * map keeps insertion order, so the earliest-inserted pattern goes even if it was used
     * recently, because get does not reorder entries.
     */
    LinkedHashMap<String, Pattern> patternCache = new LinkedHashMap<String, Pattern>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
            if (this.size() > 5000)
                return true;
            return false;
        }
    };

    static final String URL_RULES_KEY = "urlRules";

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public void addUrlRule(UrlRuleMapping ruleMapping) throws Exception {
        // Ids come from the engine's id generator and are prefixed "urlRule_".
        String id = "urlRule_" + (pigeon.getIdGenerator().getId("ruleRule"));
        ruleMapping.setId(id);
        UrlRuleList ruleList = CommonTools.getObject(URL_RULES_KEY, UrlRuleList.class, pigeon.getFlexObjectFactory());
        // With no stored document yet, the rule list starts empty.
        if (null == ruleList) {
            ruleList = new UrlRuleList();
            ruleList.setRules(new UrlRuleMapping[0]);
        }
        pigeon.getFlexObjectFactory().saveBytes(URL_RULES_KEY, CommonTools.beanToJson(ruleList));
        // Copied into an ArrayList because the Arrays.asList view is fixed-size. The new rule goes
        // last, so getUrlTarget tries it after every older rule.
        List<UrlRuleMapping> rules = new ArrayList<UrlRuleMapping>(Arrays.asList(ruleList.getRules()));
        rules.add(ruleMapping);
        ruleList.setRules(rules.toArray(new UrlRuleMapping[0]));
        pigeon.getFlexObjectFactory().saveBytes(URL_RULES_KEY, CommonTools.beanToJson(ruleList));
    }

    @Override
    public void deleteUrlRule(UrlRuleMapping ruleMapping) throws Exception {
        UrlRuleList ruleList = CommonTools.getObject(URL_RULES_KEY, UrlRuleList.class, pigeon.getFlexObjectFactory());
        if (null == ruleList)
            return;
        List<UrlRuleMapping> rules = new ArrayList<UrlRuleMapping>(Arrays.asList(ruleList.getRules()));
        Iterator<UrlRuleMapping> it = rules.iterator();
        while (it.hasNext()) {
            UrlRuleMapping rule = it.next();
            // Every rule with the same incoming pattern is removed, not only the first; ids are
            // ignored, and StringUtils.equals treats two null patterns as equal.
            if (StringUtils.equals(rule.getInUrlPattern(), ruleMapping.getInUrlPattern())) {
                it.remove();
            }
        }
        ruleList.setRules(rules.toArray(new UrlRuleMapping[0]));
        pigeon.getFlexObjectFactory().saveBytes(URL_RULES_KEY, CommonTools.beanToJson(ruleList));
    }


    @Override
    public UrlTarget getUrlTarget(String url) throws Exception {
        // Rules are walked in stored order, so when several match, the earliest added wins.
        List<UrlRuleMapping> mappings = this.getUrlRuleMappings(0, -1);
        for (UrlRuleMapping mapping : mappings) {
            Pattern p;
            synchronized (patternCache) {
                p = patternCache.get(mapping.getInUrlPattern());
            }
            if (null == p) {
                // Compiling happens outside the lock, so two threads may compile the same pattern;
                // the later put replaces an equivalent Pattern.
                try {
                    p = Pattern.compile(mapping.getInUrlPattern());
                    synchronized (patternCache) {
                        patternCache.put(mapping.getInUrlPattern(), p);
                    }
                } catch (Exception ex) {
                    // An invalid regex is printed and left uncached, so p stays null, the rule is
                    // skipped, and it is compiled and reported again on every call.
                    ex.printStackTrace();
                }
            }
            if (null == p)
                continue;
            Matcher matcher = p.matcher(url);
            // matches() needs the whole URL to match, not a substring.
            if (matcher.matches()) {
                UrlTarget target = new UrlTarget();
                target.setAppId(mapping.getToAppId());
                // With incoming pattern "/item/(\d+)", target pattern "/detail?id=$1" and url
                // "/item/42", the whole URL is the single match, so the result is "/detail?id=42".
                target.setTargetUrl(matcher.replaceAll(mapping.getToUrlPattern()));
                return target;
            }
        }
        // Null when no rule matches, including when no rules are stored.
        return null;
    }

    @Override
    public void deleteUrlRuleById(String id) throws Exception {
        UrlRuleList ruleList = CommonTools.getObject(URL_RULES_KEY, UrlRuleList.class, pigeon.getFlexObjectFactory());
        if (null == ruleList)
            return;
        List<UrlRuleMapping> rules = new ArrayList<UrlRuleMapping>(Arrays.asList(ruleList.getRules()));
        Iterator<UrlRuleMapping> it = rules.iterator();
        while (it.hasNext()) {
            UrlRuleMapping rule = it.next();
            // An exact id match; when nothing matches, the list is written back unchanged.
            if (StringUtils.equals(rule.getId(), id)) {
                it.remove();
            }
        }
        ruleList.setRules(rules.toArray(new UrlRuleMapping[0]));
        pigeon.getFlexObjectFactory().saveBytes(URL_RULES_KEY, CommonTools.beanToJson(ruleList));
    }

    @Override
    public void clearAll() throws Exception {
        UrlRuleList ruleList = new UrlRuleList();
        ruleList.setRules(new UrlRuleMapping[0]);
        // An empty array is stored rather than the key deleted, so later reads see an empty rule
        // list.
        pigeon.getFlexObjectFactory().saveBytes(URL_RULES_KEY, CommonTools.beanToJson(ruleList));
    }

    @Override
    public List<UrlRuleMapping> getUrlRuleMappings(int from, int num) throws Exception {
        UrlRuleList ruleList = CommonTools.getObject(URL_RULES_KEY, UrlRuleList.class, pigeon.getFlexObjectFactory());
        if (null == ruleList)
            return new ArrayList<UrlRuleMapping>();
        //todo 做分页显示
        List<UrlRuleMapping> rules = Arrays.asList(ruleList.getRules());
        // The returned list is a fixed-size view of the stored array, so add or remove throws
        // UnsupportedOperationException; only the no-document case returns a modifiable ArrayList.
        return rules;
    }
}
