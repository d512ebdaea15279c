/*
 * Maps short factory codes to shared price-value factory instances, one per price kind such as
 * market, member, special, groupon, panic-buy, trial, pre-sale and ERP prices. Price policies read
 * a code from their configuration and call getPriceValueFactory to get the factory that computes
 * that price entry. The code-to-factory map is created once, on first request, with double-checked
 * locking and is then only read, so every caller shares the same fourteen factory objects.
 */
package net.taltevan.isone.modules.pricepolicy;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.BookingPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.ErpPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.FamilyPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.GroupOnPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.IPriceValueFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.IntegralPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.MarketPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.PanicPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.PreSalePriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.RealPayPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.SecuritySellPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.SpecialPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.SupplyPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.TrialPriceFactory;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.UserGroupPriceFactory;

/**
 *  产生取价工厂的入口， 同时作为所有价格因子的工厂的工厂
 */
public class PriceValueFactoryHelper {

    /**
     * 市场价工厂
     */
    public static final String FACTORY_MARKET = "MF";

    /**
     * 会员价工厂
     */
    public static final String FACTORY_USERGROUP = "UGF";

    /**
     * 特价工厂
     */
    public static final String FACTORY_SPECIAL = "SF";

    /**
     * 保密价格
     */
    public static final String FACTORY_SECURITYSELL = "SSF";

    /**
     *  现购价
     */
    public static final String FACTORY_REALPAY = "RPF";

    /**
     * 亲情价
     */
    public static final String FACTORY_FAMILY = "FPF";

    /**
     *预订价
     */
    public static final String FACTORY_BOOKING = "BPF";

    /**
     * 供货价
     */
    public static final String FACTORY_SUPPLYPRICE = "SUPF";


    /**
     * 团购价
     */
    public static final String FACTORY_GROUPON = "GOF";

    /**
     * 抢购价格
     */
    public static final String FACTORY_PANIC = "PANICF";

    /**
     * 试用产品价格工厂
     */
    public static final String FACTORY_TRIAL = "TRYF";

    /**
     * 积分支付
     */
    public static final String FACTORY_INTEGRALPAY = "INPF";

    /**
     *预售价格
     */
    public static final String FACTORY_PRESALE = "PRES";

    /**
     * erp商品价
     */
    public static final String FACTORY_ERPPRICE = "ERPF";

    /**
     * Null until first use; volatile so a thread that skips the lock still sees the map fully
     * populated by init.
     */
    private static volatile Map priceValueFactories = null;

    /**
     * Registers one new factory per code constant; each code appears once, so no entry overwrites
     * another. Adding a price kind needs both a new constant and a put here, or lookups for its
     * code return null.
     */
    private static void init(Map factories){
        factories.put(FACTORY_MARKET,new MarketPriceFactory());
        factories.put(FACTORY_USERGROUP,new UserGroupPriceFactory());
        factories.put(FACTORY_SPECIAL,new SpecialPriceFactory());
        factories.put(FACTORY_SECURITYSELL,new SecuritySellPriceFactory());
        factories.put(FACTORY_REALPAY,new RealPayPriceFactory());
        factories.put(FACTORY_FAMILY,new FamilyPriceFactory());
        factories.put(FACTORY_BOOKING,new BookingPriceFactory());
        factories.put(FACTORY_SUPPLYPRICE,new SupplyPriceFactory());
        factories.put(FACTORY_INTEGRALPAY,new IntegralPriceFactory());
        factories.put(FACTORY_GROUPON,new GroupOnPriceFactory());
        factories.put(FACTORY_PANIC,new PanicPriceFactory());
        factories.put(FACTORY_TRIAL,new TrialPriceFactory());
        factories.put(FACTORY_PRESALE,new PreSalePriceFactory());
        factories.put(FACTORY_ERPPRICE,new ErpPriceFactory());
    }

    /**
     * Returns the shared factory registered for the code, or null for a code init never put, such
     * as an empty string from a configuration entry without a factory field.
     */
    public static IPriceValueFactory getPriceValueFactory(String priceType)throws Exception{
        if(priceValueFactories == null){
            synchronized(PriceValueFactoryHelper.class){
                // Re-checked under the lock so threads that queued behind the first builder reuse
                // its map instead of replacing it.
                if(priceValueFactories == null){
                    Map factories = new ConcurrentHashMapExt();
                    init(factories);
                    // Published only after all fourteen puts, so readers outside the lock never
                    // see a half-filled map.
                    priceValueFactories = factories;
                }
            }
        }
        return (IPriceValueFactory)priceValueFactories.get(priceType);
    }
}
