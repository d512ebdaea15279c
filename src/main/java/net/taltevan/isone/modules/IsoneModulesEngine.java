/*
 * Keeps one shared reference to each platform service in public static fields, so any code can
 * reach a service as IsoneModulesEngine.someService without being handed it. The fields are filled
 * from outside. Something creates an instance and calls its setters, and each setter writes a
 * static slot, so the instance carries no state of its own. Each field stays null until its setter
 * runs, so the setters must be called before any reader uses a service. Calling a setter again, on
 * any instance, replaces that reference for every reader.
 */
package net.taltevan.isone.modules;

import net.taltevan.isone.modules.account.IAccountFreezeService;
import net.taltevan.isone.modules.account.IAccountLogsService;
import net.taltevan.isone.modules.account.IAccountService;
import net.taltevan.isone.modules.account.IAccountServiceExt;
import net.taltevan.isone.modules.adv.IAdvService;
import net.taltevan.isone.modules.agent.IAgentService;
import net.taltevan.isone.modules.alipayqrcode.service.IQRCodeService;
import net.taltevan.isone.modules.auction.IAuctionBuyService;
import net.taltevan.isone.modules.auction.IAuctionService;
import net.taltevan.isone.modules.blacklist.service.IBlacklist;
import net.taltevan.isone.modules.bom.IBomService;
import net.taltevan.isone.modules.brand.IBrandService;
import net.taltevan.isone.modules.businessCooperation.IBusinessCooperationService;
import net.taltevan.isone.modules.businessrange.IBusinessRangeItemService;
import net.taltevan.isone.modules.businessrange.IBusinessRangeSetService;
import net.taltevan.isone.modules.businessrule.IApplyRule;
import net.taltevan.isone.modules.businessrule.IBusinessRule;
import net.taltevan.isone.modules.businessrule.IControlRule;
import net.taltevan.isone.modules.card.ICardBatchService;
import net.taltevan.isone.modules.card.ICardService;
import net.taltevan.isone.modules.card.ICardTypeService;
import net.taltevan.isone.modules.cktemplate.service.ICKTemplateService;
import net.taltevan.isone.modules.commend.ICommendService;
import net.taltevan.isone.modules.cps.ICpsService;
import net.taltevan.isone.modules.credit.ICreditService;
import net.taltevan.isone.modules.delivery.ICode2DelMerchantService;
import net.taltevan.isone.modules.delivery.IDelMerchantService;
import net.taltevan.isone.modules.delivery.IDeliveryService;
import net.taltevan.isone.modules.delivery.IDeliveryTemlateService;
import net.taltevan.isone.modules.delivery.IOrderTrackingInfoService;
import net.taltevan.isone.modules.delivery.IPlatformDelMerchantService;
import net.taltevan.isone.modules.deliveryPoint.IDeliveryPointService;
import net.taltevan.isone.modules.deliveryticket.service.IDeliveryTicketBatchService;
import net.taltevan.isone.modules.deliveryticket.service.IDeliveryTicketService;
import net.taltevan.isone.modules.deliveryticket.service.IDeliveryTicketTypeService;
import net.taltevan.isone.modules.deposit.IDepositService;
import net.taltevan.isone.modules.diy.IDiyService;
import net.taltevan.isone.modules.domain.IDomainService;
import net.taltevan.isone.modules.domainU.IUserDomainService;
import net.taltevan.isone.modules.domainX.IMerchantDomainService;
import net.taltevan.isone.modules.dynatmpl.IShopService;
import net.taltevan.isone.modules.email.IEmailContext;
import net.taltevan.isone.modules.email.IEmailService;
import net.taltevan.isone.modules.groupon.IGroupOnService;
import net.taltevan.isone.modules.hotel.IHotelParamService;
import net.taltevan.isone.modules.hotel.IHotelService;
import net.taltevan.isone.modules.hotel.IRoomPlanService;
import net.taltevan.isone.modules.info.IInfoListDispatch;
import net.taltevan.isone.modules.info.IInfoService;
import net.taltevan.isone.modules.integralrule.IIntegralRuleService;
import net.taltevan.isone.modules.ipLibrary.IIPLibraryService;
import net.taltevan.isone.modules.keyctgradv.IKeyCtgrAdvService;
import net.taltevan.isone.modules.keyword.IKeywordService;
import net.taltevan.isone.modules.log.IExecuteTimeLogService;
import net.taltevan.isone.modules.log.ILogService;
import net.taltevan.isone.modules.log.IObjectLogService;
import net.taltevan.isone.modules.lottery.ILotteryService;
import net.taltevan.isone.modules.mail.IMailQueService;
import net.taltevan.isone.modules.mail.IMailService;
import net.taltevan.isone.modules.map.BaiduMapService;
import net.taltevan.isone.modules.medicationrecord.IMedicationRecordService;
import net.taltevan.isone.modules.memdisputes.IMemberDisputesService;
import net.taltevan.isone.modules.merchant.ICode2MerchantService;
import net.taltevan.isone.modules.merchant.IMerchantAccountService;
import net.taltevan.isone.modules.merchant.IMerchantEquityService;
import net.taltevan.isone.modules.merchant.IMerchantListDispatch;
import net.taltevan.isone.modules.merchant.IMerchantOpenLogsService;
import net.taltevan.isone.modules.merchant.IMerchantService;
import net.taltevan.isone.modules.message.ICode2MessageService;
import net.taltevan.isone.modules.message.IExMessageService;
import net.taltevan.isone.modules.message.IExMessageStateService;
import net.taltevan.isone.modules.message.IMessageListDispatch;
import net.taltevan.isone.modules.message.IMessageService;
import net.taltevan.isone.modules.message.IPresetReplyTempService;
import net.taltevan.isone.modules.movie.ICinemaService;
import net.taltevan.isone.modules.movie.IMovieArrangeService;
import net.taltevan.isone.modules.movie.IMovieCodeService;
import net.taltevan.isone.modules.movie.IMovieDataExchangeService;
import net.taltevan.isone.modules.movie.IMoviePriceScheduleService;
import net.taltevan.isone.modules.movie.IMovieScreenService;
import net.taltevan.isone.modules.movie.IMovieService;
import net.taltevan.isone.modules.movie.rule.IMovieRuleService;
import net.taltevan.isone.modules.navigation.INavigationService;
import net.taltevan.isone.modules.noticeTrigger.INoticeService;
import net.taltevan.isone.modules.noticeTrigger.INoticeTrigger;
import net.taltevan.isone.modules.openapi.IOpenPlatformParamsService;
import net.taltevan.isone.modules.openapi.IOpenPlatformService;
import net.taltevan.isone.modules.openapi.IOpenPlatformShopCodeService;
import net.taltevan.isone.modules.openapi.IOpenPlatformShopService;
import net.taltevan.isone.modules.openapi.IOpenRelationService;
import net.taltevan.isone.modules.order.afterservice.IAfterService;
import net.taltevan.isone.modules.order.ordereventbus.EventBus;
import net.taltevan.isone.modules.orderVerificationCode.IVerificationCodeService;
import net.taltevan.isone.modules.orderrefund.IRefundService;
import net.taltevan.isone.modules.organization.IOrganizationService;
import net.taltevan.isone.modules.pagemanager.IPageManagerService;
import net.taltevan.isone.modules.pageseo.IPageSEOService;
import net.taltevan.isone.modules.pagestaticize.IPageStaticizeService;
import net.taltevan.isone.modules.panicbuy.IPanicBuyService;
import net.taltevan.isone.modules.payment.IMerchantPaymentService;
import net.taltevan.isone.modules.payment.IPayInterfaceService;
import net.taltevan.isone.modules.payment.IPaymentLogService;
import net.taltevan.isone.modules.payment.IPaymentReconciliationService;
import net.taltevan.isone.modules.payment.IRealPayRecordService;
import net.taltevan.isone.modules.present.IPresentService;
import net.taltevan.isone.modules.price.IPSkuService;
import net.taltevan.isone.modules.price.IPriceService;
import net.taltevan.isone.modules.printtemplate.ICascadingStyleSheetService;
import net.taltevan.isone.modules.printtemplate.IPrintTemplateService;
import net.taltevan.isone.modules.product.ICode2ProductService;
import net.taltevan.isone.modules.product.IProductCategoryService;
import net.taltevan.isone.modules.product.IProductLedgerLogService;
import net.taltevan.isone.modules.product.IProductLogService;
import net.taltevan.isone.modules.product.IProductSalesService;
import net.taltevan.isone.modules.product.IProductService;
import net.taltevan.isone.modules.product.IStandardProductService;
import net.taltevan.isone.modules.questionnaire.ISurveyService;
import net.taltevan.isone.modules.questionnaire.ISurveyStoreroomService;
import net.taltevan.isone.modules.queue.IDateQueueService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.recycle.IRecycleService;
import net.taltevan.isone.modules.role.IRoleDispatchService;
import net.taltevan.isone.modules.role.IRolePrivilegeService;
import net.taltevan.isone.modules.role.IRoleService;
import net.taltevan.isone.modules.saasMerchant.ISaasMerchantService;
import net.taltevan.isone.modules.script.IScriptServer;
import net.taltevan.isone.modules.sellCount.ISellCountService;
import net.taltevan.isone.modules.sensitiveword.ISensitiveWordService;
import net.taltevan.isone.modules.servicestore.service.IServiceStore;
import net.taltevan.isone.modules.simpleinfo.ISimpleInfoService;
import net.taltevan.isone.modules.sms.ISmsContext;
import net.taltevan.isone.modules.sms.ISmsService;
import net.taltevan.isone.modules.statements.service.IBankTurnoverService;
import net.taltevan.isone.modules.storedcard.service.IPayTransactionLog;
import net.taltevan.isone.modules.storedcard.service.IRollbackStoredCard;
import net.taltevan.isone.modules.storedcard.service.IStoredCardBatchService;
import net.taltevan.isone.modules.storedcard.service.IStoredCardService;
import net.taltevan.isone.modules.storedcard.service.IStoredCardTypeService;
import net.taltevan.isone.modules.supplier.ISupplierService;
import net.taltevan.isone.modules.sysargument.IMerGeneralSysArgumentService;
import net.taltevan.isone.modules.sysargument.ISysArgumentService;
import net.taltevan.isone.modules.template.ITemplateService;
import net.taltevan.isone.modules.templets.channel.IChannelService;
import net.taltevan.isone.modules.templets.templates.ITemplatesService;
import net.taltevan.isone.modules.templets.topic.ITopicService;
import net.taltevan.isone.modules.thirdinteraction.service.ICallThirdService;
import net.taltevan.isone.modules.track.ITrackService;
import net.taltevan.isone.modules.trialon.ITrialOnService;
import net.taltevan.isone.modules.user.IAdminGroupService;
import net.taltevan.isone.modules.user.IDeliveryAddressService;
import net.taltevan.isone.modules.user.IFavoriteService;
import net.taltevan.isone.modules.user.IUserTradeInfo;
import net.taltevan.isone.modules.user.admin.IAdminService;
import net.taltevan.isone.modules.user.export.IExportFileService;
import net.taltevan.isone.modules.user.impl.NormalAdminService;
import net.taltevan.isone.modules.user.impl.NormalMemberService;
import net.taltevan.isone.modules.user.impl.UserService;
import net.taltevan.isone.modules.userProfile.IUserProfileService;
import net.taltevan.isone.modules.weixin.IWeiXinContext;
import net.taltevan.isone.modules.weixin.IWeiXinService;
import net.taltevan.isonepayclient.service.IConfigService;
import net.taltevan.isonepayclient.service.IsonePayService;
import net.taltevan.thirdinterface.angjie.service.IOperateAngJieBasicInfoService;
import net.taltevan.thirdinterface.angjie.service.IOperateAngJieMemberService;
import net.taltevan.thirdinterface.angjie.service.IOperateAngJieOrderService;
import net.taltevan.thirdinterface.angjie.service.IOperateAngJieStockService;
import net.taltevan.thirdinterface.angjie.webService.service.IAngJieBasicInfoService;
import net.taltevan.thirdinterface.angjie.webService.service.IAngJieERPStockService;
import net.taltevan.thirdinterface.angjie.webService.service.IAngJieMemberInfoService;
import net.taltevan.thirdinterface.angjie.webService.service.IAngJieOrderInfoService;
import net.taltevan.thirdinterface.syt.ISytErpService;
import net.taltevan.thirdinterface.taifu.IERPInventoryQueService;
import net.taltevan.thirdinterface.taifu.IExchangeThirdBrandService;
import net.taltevan.thirdinterface.taifu.IExchangeThirdProductInfoService;
import net.taltevan.thirdinterface.taifu.IExchangeThirdSKUService;
import net.taltevan.thirdinterface.taifu.IExchangeThirdStoreCardService;
import net.taltevan.thirdinterface.taifu.IExchangeThirdUserService;
import net.taltevan.thirdinterface.taifu.IOperateStockService;
import net.taltevan.thirdinterface.taifu.IThirdWebServiceMethodService;
import net.taltevan.thirdinterface.user.IThirdBlocUserAccountService;
import net.taltevan.thirdinterface.user.IThirdBlocUserService;
import net.taltevan.thirdinterface.user.IThirdUserService;

/**
 * Declares no constructor, so Java supplies a public no-argument one. All state sits in static
 * fields, so two instances share the very same slots. Setters run on either instance overwrite
 * each other, and the last call for a slot wins.
 */
public class IsoneModulesEngine {

	/**
	 * Public and static like the other fields here. Readers use it through the class name, and any
	 * code can reassign it directly without calling setProductSalesService.
	 */
	public static IProductSalesService productSalesService;
	/**
	 * Filled by setIsonepayConfigService. Together with isonePayService, it is one of the two
	 * slots whose types come from the isonepayclient package; the rest come from the modules or
	 * thirdinterface packages.
	 */
	public static IConfigService isonepayConfigService;
	public static IsonePayService isonePayService;

	/**
	 * Written by setScriptServer, whose parameter is named server. Like every other setter, the
	 * assignment targets this class-wide slot and not a per-instance copy.
	 */
	public static IScriptServer scriptServer;

	/**
	 * Stays null until setSysArgumentService runs. Any caller that dereferences it earlier gets a
	 * NullPointerException, because nothing here supplies a default.
	 */
	public static ISysArgumentService sysArgumentService;

	/**
	 * Each setter in this merchant group names the class in its assignment. The exception is the
	 * setter for merGeneralSysArgumentService, which assigns without a qualifier and still reaches
	 * the same static field.
	 */
	public static IMerchantService merchantService;
	public static ICode2MerchantService code2MerchantService;
	public static IMerchantListDispatch merchantListDispatch;
	public static IMerchantEquityService merchantEquityService;
	public static IMerGeneralSysArgumentService merGeneralSysArgumentService;
	public static IMerchantOpenLogsService merchantOpenLogsService;

	/**
	 * Declared as IDateQueueService, not the IQueueService type used by the many queue slots
	 * further down. It has its own setter, setDateQueueService.
	 */
	public static IDateQueueService dateQueueService;

	/**
	 * infoService and infoListDispatch come from the same info package but are set separately.
	 * Neither setter checks its argument, so passing null simply empties the slot.
	 */
	public static IInfoService infoService;
	public static IInfoListDispatch infoListDispatch;

	public static IAdvService advService;
	public static IKeywordService keywordService;

	/**
	 * These three slots use types imported from the user.impl package. The admin-group,
	 * delivery-address, favorite and trade-info slots use types from the user package itself, and
	 * the IAdminService slots use user.admin.
	 */
	public static UserService userService;
	public static NormalMemberService memberService;
	public static NormalAdminService adminService;
	/**
	 * topicService comes from the templets.topic package even though it sits among the user slots.
	 * Its setter, setTopicService, appears among the user setters as well.
	 */
	public static ITopicService topicService;
	/**
	 * The setter for this slot, setNormalAdminGroupService, takes the parameter on a separate
	 * line. It assigns with the class name like its neighbours.
	 */
	public static IAdminGroupService normalAdminGroupService;

	/**
	 * The business range set and item services are separate slots with separate setters. Filling
	 * one leaves the other null until its own setter runs.
	 */
	public static IBusinessRangeSetService businessRangeSetService;
	public static IBusinessRangeItemService businessRangeItemService;
	/**
	 * The role, privilege and dispatch services are three independent slots. Code using all three
	 * needs all three setters called first.
	 */
	public static IRoleService roleService;
	public static IRolePrivilegeService rolePrivilegeService;
	public static IRoleDispatchService roleDispatchService;
	/**
	 * logService and executeTimeLogService share the log package with objectLogService and
	 * objectLogListService further down. Each of the four has its own setter.
	 */
	public static ILogService logService;
	public static IExecuteTimeLogService executeTimeLogService;

	public static IMerchantAccountService merchantAccountService;

	/**
	 * Typed ITemplatesService from the templets.templates package. It is a different slot from
	 * templateService, which is typed ITemplateService from the template package; the two names
	 * differ only by the trailing s.
	 */
	public static ITemplatesService templatesService;

	/**
	 * The first of several slots declared as IQueueService. The others are the watermark,
	 * image-size, credit-appraise, special-price, member-group, third-party order and
	 * integral-fail queues. Because they share one type, only the setter name decides which slot
	 * an object lands in.
	 */
	public static IQueueService merchant2merchantGradeQueService;

	// 订单配送模块
	public static IDeliveryService deliveryService;
	/**
	 * One of the few slots with both a getter and a setter: getDelTempService and
	 * setDelTempService. Together they form a read and write property whose type is spelled
	 * IDeliveryTemlateService.
	 */
	public static IDeliveryTemlateService delTempService;
	/**
	 * Spelled flatformDelMerchantService while its type is IPlatformDelMerchantService. The setter
	 * keeps the flat spelling, so the property name taken from setFlatformDelMerchantService
	 * matches this field.
	 */
	public static IPlatformDelMerchantService flatformDelMerchantService;
	public static IDelMerchantService delMerchantService;
	public static ICode2DelMerchantService code2DelMerchantService;
	/**
	 * Typed with a type from the templets.channel package although it sits in the delivery group.
	 * Its setter is setChannelService.
	 */
	public static IChannelService channelService;

	// 模板组件
	public static IDiyService diyService;

	// 支付管理模块
	public static IPayInterfaceService payInterfaceService;
	/**
	 * payInterfaceService and merchantPaymentService come from the payment package. So do
	 * paymentReconciliationService, realPayRecordService and paymentLogService declared near the
	 * end.
	 */
	public static IMerchantPaymentService merchantPaymentService;

	// 邮件
	public static IMailQueService mailNormalSendService;
	/**
	 * mailNormalSendService and mailQuickSendService share the type IMailQueService. Type alone
	 * cannot tell them apart, so each must be filled through its own setter name.
	 */
	public static IMailQueService mailQuickSendService;
	/**
	 * Typed IMailService from the mail package. emailService further down is a separate slot of
	 * type IEmailService from the email package.
	 */
	public static IMailService mailService;

	// 评论
	public static ICommendService commendService;

	// 消息
	public static IMessageService messageService;

	// 公共预设回复模板
	public static IPresetReplyTempService presetReplyService;

	// 留言板系统设置

	public static IExMessageService exMessageService;

	/**
	 * The message group — messageService, exMessageService, messageListDispatch,
	 * exMessageStateService and code2MessageService — comes from the message package. Each member
	 * is filled by a separate setter.
	 */
	public static IMessageListDispatch messageListDispatch;

	public static IExMessageStateService exMessageStateService;

	public static ICode2MessageService code2MessageService;

	/**
	 * Product slots: standardProductService, productService, productCategoryService and
	 * code2ProductService. normalProductLogService and productLedgerLogService, declared later,
	 * come from the same product package.
	 */
	public static IStandardProductService standardProductService;
	public static IProductService productService;
	public static IProductCategoryService productCategoryService;

	public static ICode2ProductService code2ProductService;

	/**
	 * priceService and pskuService both come from the price package. They are set by
	 * setPriceService and setPskuService.
	 */
	public static IPriceService priceService;

	public static IPSkuService pskuService;

	// 代理商场效
	public static IAgentService agentService;

	/**
	 * Typed from the user package. It is filled by setDeliveryAddressService, whose parameter sits
	 * on its own line.
	 */
	public static IDeliveryAddressService deliveryAddressService;

	/**
	 * Typed IRefundService from the orderrefund package. It is set by setRefundService.
	 */
	public static IRefundService refundService;

	// ### 活动
	public static IQueueService addWatermarkQueService;
	/**
	 * reAddWatermarkQueService and changeImageSizeQueService, like addWatermarkQueService above
	 * them, are IQueueService slots. Each has a setter whose name matches the field exactly.
	 */
	public static IQueueService reAddWatermarkQueService;
	public static IQueueService changeImageSizeQueService;
	/**
	 * Set by setKeyCtgrAdvService. It belongs to the keyctgradv package, not the adv package used
	 * by advService.
	 */
	public static IKeyCtgrAdvService keyCtgrAdvService;

	/**
	 * memberDisputesService and favoriteService come from different packages, memdisputes and
	 * user. They are grouped here only by position.
	 */
	public static IMemberDisputesService memberDisputesService;
	public static IFavoriteService favoriteService;

	public static ICreditService creditService;

	public static IGroupOnService groupOnService;

	public static ITrialOnService trialOnService;

	// 保证金
	public static IDepositService depositService;

	// 回收
	public static IRecycleService recycleService;
	/**
	 * Declared as IQueueService even though its name ends in Service rather than Que. It is one of
	 * the shared-type queue slots and is filled only through setCreditAppraiseRealTimeService.
	 */
	public static IQueueService creditAppraiseRealTimeService;


	/**
	 * pageManagerService, businessCooperationService, shopService and domainService are four
	 * unrelated slots set by four separate setters. shopService is typed from the dynatmpl
	 * package.
	 */
	public static IPageManagerService pageManagerService;
	public static IBusinessCooperationService businessCooperationService;
	public static IShopService shopService;
	public static IDomainService domainService;

	// ### 账户
	public static IAccountService accountService;
	/**
	 * The account group has accountService, accountServiceExt, accountLogsService and
	 * accountFreezeService. The setter for the last one names its parameter entity but still
	 * stores it in accountFreezeService.
	 */
	public static IAccountServiceExt accountServiceExt;
	public static IAccountLogsService accountLogsService;
	public static IAccountFreezeService accountFreezeService;
	/**
	 * Typed from the pageseo package even though it sits after the account group. It is set by
	 * setPageSEOService.
	 */
	public static IPageSEOService pageSEOService;

	// ### 微信 movie
	public static IMovieCodeService movieCodeService;
	/**
	 * Movie slots start here. moviePriceScheduleService, movieDataExchangeService and
	 * movieRuleService, declared later, belong to the same movie feature; movieRuleService is
	 * typed from movie.rule.
	 */
	public static ICinemaService cinemaService;
	public static IMovieScreenService movieScreenService;
	public static IMovieService movieService;
	public static IMovieArrangeService movieArrangeService;
	/**
	 * The field is named just sms, so its setter is setSms. A wiring by property name must use the
	 * property name sms, not smsService.
	 */
	public static ISmsService sms;
	/**
	 * smsContext, emailContext and weiXinContext each sit beside their matching service slot. Each
	 * pair is filled by two separate setters, so one half can be set while the other is still
	 * null.
	 */
	public static ISmsContext smsContext;
	public static IEmailService emailService;
	public static IEmailContext emailContext;
	/**
	 * Set by setWeiXinService, one of the last two setters in the class. It has no getter.
	 */
	public static IWeiXinService weiXinService;
	public static IWeiXinContext weiXinContext;
	// 消息触发器
	public static INoticeService noticeService;
	/**
	 * noticeService and noticeTrigger come from the noticeTrigger package. They are set by
	 * setNoticeService and setNoticeTrigger, whose parameters are named service and trigger.
	 */
	public static INoticeTrigger noticeTrigger;

	/**
	 * The three rule slots are typed IApplyRule, IBusinessRule and IControlRule. The setters for
	 * the last two both name their parameter ruleService but write to different fields.
	 */
	public static IApplyRule applyRuleService;
	public static IBusinessRule businessRuleService;
	public static IControlRule controlRuleService;

	/**
	 * Set by setIntegralRuleService, whose parameter is named service. It comes from the
	 * integralrule package.
	 */
	public static IIntegralRuleService integralRuleService;

	/**
	 * objectLogService and objectLogListService share the type IObjectLogService. Only their
	 * separate setters put each object in the right slot.
	 */
	public static IObjectLogService objectLogService;
	public static IObjectLogService objectLogListService;

	// 酒店产品等相关服务
	public static IHotelParamService hotelParamService;
	/**
	 * hotelParamService, hotelService and roomPlanService all come from the hotel package. Their
	 * setters appear in the order hotel, room plan, then hotel param.
	 */
	public static IHotelService hotelService;
	public static IRoomPlanService roomPlanService;
	// 实体卡
	public static ICardTypeService cardTypeService;
	/**
	 * The card slots (cardTypeService, cardBatchService, cardService) come from the card package.
	 * They are separate from the stored-card slots further down, which come from
	 * storedcard.service.
	 */
	public static ICardBatchService cardBatchService;
	public static ICardService cardService;

	/**
	 * Set by setMoviePriceScheduleService. Its type comes from the movie package, like the movie
	 * slots above.
	 */
	public static IMoviePriceScheduleService moviePriceScheduleService;

	public static IMovieDataExchangeService movieDataExchangeService;

	/**
	 * Set by setNavigationService. It comes from the navigation package.
	 */
	public static INavigationService navigationService;

	/**
	 * Named with a normal prefix but typed IProductLogService. It is filled by
	 * setNormalProductLogService, which assigns through this.
	 */
	public static IProductLogService normalProductLogService;

	/**
	 * bomService, panicBuyService, sellCountService and brandService each come from their own
	 * package. Each has a setter that assigns through this.
	 */
	public static IBomService bomService;
	// 抢购
	public static IPanicBuyService panicBuyService;
	// 销量
	public static ISellCountService sellCountService;
	// 品牌
	public static IBrandService brandService;
	//问卷存储室
	public static ISurveyStoreroomService surveyStoreroomService;
	//问卷
	public static ISurveyService surveyService;
	//赠品
	public static IPresentService presentService;

	/**
	 * The field is named userTradeInfoService while its type is IUserTradeInfo. It is set by
	 * setUserTradeInfoService.
	 */
	public static IUserTradeInfo userTradeInfoService;

	/**
	 * Set by setDeliveryPointService. It comes from the deliveryPoint package.
	 */
	public static IDeliveryPointService deliveryPointService;
	
	/**
	 * Although named like a product service, this slot is declared as IQueueService. It is written
	 * only through setSpecialPriceProductService.
	 */
	public static IQueueService specialPriceProductService;
	//轻量级信息服务
	public static ISimpleInfoService simpleInfoService;
	
	// 会员期限自动升降级
	public static IQueueService memberGroupUpdateByRuleQueueService;
	//运费模板
	public static ITemplateService templateService;

	// 配送小票
	public static IDeliveryTicketTypeService deliveryTicketTypeService;
	/**
	 * The delivery ticket type, batch and ticket services come from deliveryticket.service. Each
	 * is filled by its own setter.
	 */
	public static IDeliveryTicketBatchService deliveryTicketBatchService;
	public static IDeliveryTicketService deliveryTicketService;

	// 机构服务
	public static IOrganizationService organizationService;
	
	/**
	 * Typed IPageStaticizeService while the field and setter say pageStatic. The setter's property
	 * name is pageStaticService.
	 */
	public static IPageStaticizeService pageStaticService;
	
	/**
	 * openPlatformService and openRelationService come from the openapi package. So do
	 * openPlatformParamsService, openPlatformShopService and openPlatformShopCodeService declared
	 * further down.
	 */
	public static IOpenPlatformService openPlatformService;
	
	public static IOpenRelationService openRelationService;
	
	//厂商/商户/机构管理员服务
	public static IAdminService systemAdminService;
	/**
	 * organizationAdminService and merchantAdminService, like systemAdminService above and
	 * supplierAdminService below, share the type IAdminService. Each of the four has its own
	 * setter, so an object meant for one slot must go through that slot's setter.
	 */
	public static IAdminService organizationAdminService;
	public static IAdminService merchantAdminService;
	//第三方接口
	public static ICallThirdService callThirdService;
	//传订单到第三方的队列服务
	public static IQueueService addOrderToThirdCRMService;
	
	//生成支付宝二维码服务
	public static IQRCodeService qrCodeService;
	
	//百度地图服务
	public static BaiduMapService baiduMapService;
	
	//敏感词服务
	public static ISensitiveWordService sensitiveWordService;
	
	/**
	 * Set by setIpLibraryService. It comes from the ipLibrary package.
	 */
	public static IIPLibraryService ipLibraryService;
	//用来交换品牌信息的服务
	public static IExchangeThirdBrandService exchangeThirdBrandService;
	//用来交换商品信息的服务
	public static IExchangeThirdProductInfoService exchangeThirdProductInfoService;
	//用来交换会员信息的服务
	public static IExchangeThirdUserService exchangeThirdUserService;
	//用来交换商品库存信息的服务
	public static IExchangeThirdSKUService exchangeThirdSKUService;
	//用来操作第三方库存相关信息的服务
	public static IOperateStockService operateStockService;
	
	/**
	 * The taifu-package slots are exchangeThirdBrandService, exchangeThirdProductInfoService,
	 * exchangeThirdUserService, exchangeThirdSKUService, operateStockService, this field,
	 * ierpInventoryQueService and exchangeThirdStoreCardService. Each has its own setter.
	 */
	public static IThirdWebServiceMethodService thirdWebServiceMethodService;
	/**
	 * Its setter is named setERPInventoryQueService. By JavaBeans rules the property name keeps
	 * the leading capitals, ERPInventoryQueService, and does not match this field's name.
	 */
	public static IERPInventoryQueService ierpInventoryQueService; 
	//cps活动服务
	public static ICpsService iCpsService;
	
	/**
	 * Typed from statements.service. It is set by setBankTurnoverService.
	 */
	public static IBankTurnoverService bankTurnoverService;
	
	/**
	 * Set by setSaasMerchantService. It comes from the saasMerchant package.
	 */
	public static ISaasMerchantService saasMerchantService;
	
	public static IOpenPlatformParamsService openPlatformParamsService;
	public static IOpenPlatformShopService openPlatformShopService;
	public static IOpenPlatformShopCodeService openPlatformShopCodeService;
	
	/**
	 * Set by setMedicationRecordService. It comes from the medicationrecord package.
	 */
	public static IMedicationRecordService medicationRecordService;

	/**
	 * printTemplateService and cascadingStyleSheetService both come from the printtemplate
	 * package. Each has a separate setter.
	 */
	public static IPrintTemplateService printTemplateService;
	public static ICascadingStyleSheetService cascadingStyleSheetService;
	//供应商相关
	public static ISupplierService supplierService;
	public static IAdminService supplierAdminService;
	/**
	 * Set by setLotteryService. It comes from the lottery package.
	 */
	public static ILotteryService lotteryService;

	/**
	 * Field name cktemplateService, setter setCktemplateService, type ICKTemplateService from
	 * cktemplate.service.
	 */
	public static ICKTemplateService cktemplateService;
	/**
	 * The stored-card slots are type, batch, card, sCardPayTransLog, rollbackStoredCard and
	 * storedCardBlacklist. All of them except storedCardBlacklist come from storedcard.service;
	 * that one is typed IBlacklist from the blacklist package.
	 */
	public static IStoredCardTypeService storedCardTypeService;
	public static IStoredCardBatchService storedCardBatchService;
	public static IStoredCardService storedCardService;
	/**
	 * Its setter is setsCardPayTransLog, so the JavaBeans property name is sCardPayTransLog. It is
	 * typed IPayTransactionLog.
	 */
	public static IPayTransactionLog sCardPayTransLog;
	public static IRollbackStoredCard rollbackStoredCard;

	/**
	 * Typed IBlacklist from blacklist.service. It is set by setStoredCardBlacklist, whose
	 * parameter is named service.
	 */
	public static IBlacklist storedCardBlacklist;
	//电影规则
	public static IMovieRuleService movieRuleService;
	/**
	 * The AngJie slots have two sides. The four AngJie*Service types come from
	 * angjie.webService.service, and the four OperateAngJie*Service types come from
	 * angjie.service. Each of the eight is filled by a separate setter.
	 */
	public static IAngJieERPStockService angJieERPStockService;
	public static IAngJieBasicInfoService angJieBasicInfoService;
	public static IAngJieOrderInfoService angJieOrderInfoService;
	public static IAngJieMemberInfoService angJieMemberInfoService;
	public static IOperateAngJieStockService operateAngJieStockService;
	public static IOperateAngJieBasicInfoService operateAngJieBasicInfoService;
	public static IOperateAngJieMemberService operateAngJieMemberService;
	public static IOperateAngJieOrderService operateAngJieOrderService;


	/**
	 * Typed from the taifu package. It is set by setExchangeThirdStoreCardService, whose parameter
	 * is named service.
	 */
	public static IExchangeThirdStoreCardService exchangeThirdStoreCardService;

	/**
	 * Typed ISytErpService from the syt package. It is set by setSytErpService.
	 */
	public static ISytErpService sytErpService;
	
	/**
	 * Typed IServiceStore from servicestore.service. It is set by setServiceStore.
	 */
	public static IServiceStore serviceStore;

	/**
	 * Another IQueueService slot, named with Que rather than Service. It is set by
	 * setAutoGiveUserIntegralFailQue, whose parameter is named que.
	 */
	public static IQueueService autoGiveUserIntegralFailQue;

	// 第三方数据表相关服务
	public static IThirdUserService thirdUserService;
	public static IThirdBlocUserService thirdBlocUserService;
	public static IThirdBlocUserAccountService thirdBlocUserAccountService;
	//拍卖商品
	public static IAuctionService auctionService;

	public static IAuctionBuyService auctionBuyService;

	//生成订单时候的权限校验码服务
	public static IVerificationCodeService verificationCodeService;

	/**
	 * userProfileService, trackService and merchantDomainService each have a getter and a setter.
	 * So does userDomainService, which comes from the domainU package.
	 */
	public static IUserProfileService userProfileService;

	public static ITrackService trackService;

	public static IMerchantDomainService merchantDomainService;


	/**
	 * accountUpdateEventBus and userProcessEventBus share the type EventBus from
	 * order.ordereventbus. Only their separate setters decide which bus lands in which slot.
	 */
	public static EventBus accountUpdateEventBus;

	public static IUserDomainService userDomainService;
	
	/**
	 * Set by setPaymentReconciliationService. It is the only setter here with no spaces around its
	 * = sign.
	 */
	public static IPaymentReconciliationService paymentReconciliationService;

	//物流跟踪服务
	public static IOrderTrackingInfoService orderTrackingInfoService;

	public static EventBus userProcessEventBus;
    /**
     * realPayRecordService has a getter and a setter, each written on one line.
     * productLedgerLogService has only a setter.
     */
    public static IRealPayRecordService realPayRecordService;
    public static IProductLedgerLogService productLedgerLogService;

    /**
     * afterService and paymentLogService each have a getter and a setter. afterService comes from
     * order.afterservice.
     */
    public static IAfterService afterService;

    public static IPaymentLogService paymentLogService;

	/**
	 * Typed IExportFileService from user.export. It has a getter and a setter.
	 */
	public static IExportFileService userExportService;

    /**
     * Reads the static slot, so it returns whatever the last setUserDomainService call stored on
     * any instance. It returns null if none has run.
     */
    public IUserDomainService getUserDomainService() {
        return userDomainService;
    }
    /**
     * A one-line getter and setter pair. The setter names the class in its assignment, so it
     * writes the shared slot the getter reads.
     */
    public IRealPayRecordService getRealPayRecordService() {return realPayRecordService;}
    public void setRealPayRecordService(IRealPayRecordService realPayRecordService) { IsoneModulesEngine.realPayRecordService = realPayRecordService;}
    public void setUserDomainService(IUserDomainService userDomainService) {
        IsoneModulesEngine.userDomainService = userDomainService;
	}

	/**
	 * Reads the shared static slot. It returns null until setMerchantDomainService has run on some
	 * instance.
	 */
	public IMerchantDomainService getMerchantDomainService() {
		return merchantDomainService;
	}

	public void setMerchantDomainService(IMerchantDomainService merchantDomainService) {
		IsoneModulesEngine.merchantDomainService = merchantDomainService;
	}

	public ITrackService getTrackService() {
		return trackService;
	}

	/**
	 * The assignment goes through this, but trackService is static. Java resolves
	 * this.trackService to the single class-wide field, so the value is visible to every reader
	 * and not only to this instance.
	 */
	public void setTrackService(ITrackService trackService) {
		this.trackService = trackService;
	}

	/**
	 * Returns the shared static value written by setUserProfileService.
	 */
	public IUserProfileService getUserProfileService() {
		return userProfileService;
	}

	public void setUserProfileService(IUserProfileService userProfileService) {
		this.userProfileService = userProfileService;
	}

	public IVerificationCodeService getVerificationCodeService() {
		return verificationCodeService;
	}

	public void setVerificationCodeService(IVerificationCodeService verificationCodeService) {
		this.verificationCodeService = verificationCodeService;
	}

	public IAuctionBuyService getAuctionBuyService() {
		return auctionBuyService;
	}

	public void setAuctionBuyService(IAuctionBuyService auctionBuyService) {
		this.auctionBuyService = auctionBuyService;
	}

	/**
	 * Like the other setters that write through this, it stores into the one static auctionService
	 * slot. There is no getter for it.
	 */
	public void setAuctionService(IAuctionService auctionService) {
		this.auctionService = auctionService;
	}

	public void setProductSalesService(IProductSalesService productSalesService) {
		this.productSalesService = productSalesService;
	}

	/**
	 * The parameter is named service. The class-qualified assignment writes the shared
	 * isonePayService slot.
	 */
	public void setIsonePayService(IsonePayService service) {
		IsoneModulesEngine.isonePayService = service;
	}

	public void setIsonepayConfigService(IConfigService service) {
		IsoneModulesEngine.isonepayConfigService = service;
	}

	public void setBankTurnoverService(IBankTurnoverService bankTurnoverService) {
		this.bankTurnoverService = bankTurnoverService;
	}

	/**
	 * The setter name does not match the field name. It writes ierpInventoryQueService, while
	 * JavaBeans naming turns it into a property called ERPInventoryQueService.
	 */
	public void setERPInventoryQueService(IERPInventoryQueService service) {
		IsoneModulesEngine.ierpInventoryQueService = service;
	}
	
	public void setOperateStockService(IOperateStockService service) {
		IsoneModulesEngine.operateStockService = service;
	}
	
	public void setThirdWebServiceMethodService(IThirdWebServiceMethodService service) {
		IsoneModulesEngine.thirdWebServiceMethodService = service;
	}
	
	public void setExchangeThirdSKUService(IExchangeThirdSKUService service) {
		IsoneModulesEngine.exchangeThirdSKUService = service;
	}
	
	public void setExchangeThirdUserService(IExchangeThirdUserService service) {
		IsoneModulesEngine.exchangeThirdUserService = service;
	}
	
	public void setExchangeThirdProductInfoService(IExchangeThirdProductInfoService service) {
		IsoneModulesEngine.exchangeThirdProductInfoService = service;
	}
	
	public void setExchangeThirdBrandService(IExchangeThirdBrandService service) {
		IsoneModulesEngine.exchangeThirdBrandService = service;
	}

	public void setIpLibraryService(IIPLibraryService ipLibraryService) {
		IsoneModulesEngine.ipLibraryService = ipLibraryService;
	}

	/**
	 * 初始化敏感词服务
	 * @param sensitiveWordService
	 */
	public void setSensitiveWordService(ISensitiveWordService sensitiveWordService) {
		IsoneModulesEngine.sensitiveWordService = sensitiveWordService;
	}

	public void setScriptServer(IScriptServer server) {
		IsoneModulesEngine.scriptServer = server;
	}

	public void setOrganizationService(IOrganizationService organizationService) {
		this.organizationService = organizationService;
	}
	
	public void setOpenPlatformService(IOpenPlatformService openPlatformService) {
		this.openPlatformService = openPlatformService;
	}
	
	public void setOpenRelationService(IOpenRelationService openRelationService) {
		this.openRelationService = openRelationService;
	}

	public void setDeliveryPointService(IDeliveryPointService deliveryPointService) {
		this.deliveryPointService = deliveryPointService;
	}

	public void setUserTradeInfoService(IUserTradeInfo userTradeInfoService) {
		this.userTradeInfoService = userTradeInfoService;
	}

	public void setPresentService(IPresentService presentService) {
		this.presentService = presentService;
	}

	public void setSurveyStoreroomService(ISurveyStoreroomService surveyStoreroomService) {
		this.surveyStoreroomService = surveyStoreroomService;
	}

	public void setSurveyService(ISurveyService surveyService) {
		this.surveyService = surveyService;
	}

	public void setBrandService(IBrandService brandService) {
		this.brandService = brandService;
	}

	public void setBusinessCooperationService(IBusinessCooperationService businessCooperationService) {
		IsoneModulesEngine.businessCooperationService = businessCooperationService;
	}

	public void setPageStaticService(IPageStaticizeService pageStaticService) {
		IsoneModulesEngine.pageStaticService = pageStaticService;
	}

	public void setPanicBuyService(IPanicBuyService panicBuyService) {
		this.panicBuyService = panicBuyService;
	}

	/**
	 * Written on a single line. It assigns through this to the static sellCountService slot.
	 */
	public void setSellCountService(ISellCountService sellCountService) {this.sellCountService = sellCountService;}

	public void setBomService(IBomService bomService) {
		this.bomService = bomService;
	}

	public void setNormalProductLogService(IProductLogService normalProductLogService) {
		this.normalProductLogService = normalProductLogService;
	}

	public void setHotelService(IHotelService hotelService) {
		IsoneModulesEngine.hotelService = hotelService;
	}

	public void setRoomPlanService(IRoomPlanService roomPlanService) {
		IsoneModulesEngine.roomPlanService = roomPlanService;
	}

	public void setHotelParamService(IHotelParamService hotelParamService) {
		IsoneModulesEngine.hotelParamService = hotelParamService;
	}

	public void setObjectLogService(IObjectLogService objectLogService) {
		IsoneModulesEngine.objectLogService = objectLogService;
	}

	/**
	 * Fills the second IObjectLogService slot. Calling setObjectLogService with the same object
	 * would put one reference in both slots.
	 */
	public void setObjectLogListService(IObjectLogService objectLogListService) {
		IsoneModulesEngine.objectLogListService = objectLogListService;
	}

	public void setApplyRuleService(IApplyRule applyRuleService) {
		IsoneModulesEngine.applyRuleService = applyRuleService;
	}

	public void setBusinessRuleService(IBusinessRule ruleService) {
		IsoneModulesEngine.businessRuleService = ruleService;
	}

	public void setControlRuleService(IControlRule ruleService) {
		IsoneModulesEngine.controlRuleService = ruleService;
	}

	/**
	 * The property name is sms. The assignment names the class because the parameter has the same
	 * name as the field.
	 */
	public void setSms(ISmsService sms) {
		IsoneModulesEngine.sms = sms;
	}

	public void setSmsContext(ISmsContext smsContext) {
		IsoneModulesEngine.smsContext = smsContext;
	}

	public void setEmailService(IEmailService emailService) {
		IsoneModulesEngine.emailService = emailService;
	}

	public void setEmailContext(IEmailContext emailContext) {
		IsoneModulesEngine.emailContext = emailContext;
	}

	public void setNoticeService(INoticeService service) {
		IsoneModulesEngine.noticeService = service;
	}

	public void setNoticeTrigger(INoticeTrigger trigger) {
		IsoneModulesEngine.noticeTrigger = trigger;
	}

	/**
	 * Takes the type UserService imported from user.impl. Only objects of that type can be passed
	 * in.
	 */
	public void setUserService(UserService userService) {
		IsoneModulesEngine.userService = userService;
	}

	public void setAdminService(NormalAdminService adminService) {
		IsoneModulesEngine.adminService = adminService;
	}

	public void setInfoService(IInfoService infoService) {
		IsoneModulesEngine.infoService = infoService;
	}

	public void setInfoListDispatch(IInfoListDispatch infoListDispatch) {
		IsoneModulesEngine.infoListDispatch = infoListDispatch;
	}

	public void setSysArgumentService(ISysArgumentService sysArgumentService) {
		IsoneModulesEngine.sysArgumentService = sysArgumentService;
	}

	public void setMerchantService(IMerchantService merchantService) {
		IsoneModulesEngine.merchantService = merchantService;
	}

	public void setCode2MerchantService(ICode2MerchantService code2MerchantService) {
		IsoneModulesEngine.code2MerchantService = code2MerchantService;
	}

	public void setMerchantListDispatch(IMerchantListDispatch merchantListDispatch) {
		IsoneModulesEngine.merchantListDispatch = merchantListDispatch;
	}

	public void setMerchantEquityService(IMerchantEquityService merchantEquityService) {
		IsoneModulesEngine.merchantEquityService = merchantEquityService;
	}

	public void setAdvService(IAdvService advService) {
		IsoneModulesEngine.advService = advService;
	}

	public void setKeywordService(IKeywordService keywordService) {
		IsoneModulesEngine.keywordService = keywordService;
	}

	public void setMemberService(NormalMemberService memberService) {
		IsoneModulesEngine.memberService = memberService;
	}

	public void setTopicService(ITopicService topicService) {
		IsoneModulesEngine.topicService = topicService;
	}

	public void setMerchantOpenLogsService(IMerchantOpenLogsService merchantOpenLogsService) {
		IsoneModulesEngine.merchantOpenLogsService = merchantOpenLogsService;
	}

	public void setDateQueueService(IDateQueueService dateQueueService) {
		IsoneModulesEngine.dateQueueService = dateQueueService;
	}

	public void setNormalAdminGroupService(
			IAdminGroupService normalAdminGroupService) {
		IsoneModulesEngine.normalAdminGroupService = normalAdminGroupService;
	}

	public void setLogService(ILogService logService) {
		IsoneModulesEngine.logService = logService;
	}

	public void setExecuteTimeLogService(
			IExecuteTimeLogService executeTimeLogService) {
		IsoneModulesEngine.executeTimeLogService = executeTimeLogService;
	}

	public void setBusinessRangeSetService(
			IBusinessRangeSetService businessRangeSetService) {
		IsoneModulesEngine.businessRangeSetService = businessRangeSetService;
	}

	public void setBusinessRangeItemService(
			IBusinessRangeItemService businessRangeItemService) {
		IsoneModulesEngine.businessRangeItemService = businessRangeItemService;
	}

	public void setRoleService(IRoleService roleService) {
		IsoneModulesEngine.roleService = roleService;
	}

	public void setRolePrivilegeService(
			IRolePrivilegeService rolePrivilegeService) {
		IsoneModulesEngine.rolePrivilegeService = rolePrivilegeService;
	}

	public void setRoleDispatchService(IRoleDispatchService roleDispatchService) {
		IsoneModulesEngine.roleDispatchService = roleDispatchService;
	}

	public void setTemplatesService(ITemplatesService templatesService) {
		IsoneModulesEngine.templatesService = templatesService;
	}

	public void setMerchantAccountService(
			IMerchantAccountService merchantAccountService) {
		IsoneModulesEngine.merchantAccountService = merchantAccountService;
	}

	public void setChannelService(IChannelService channelService) {
		IsoneModulesEngine.channelService = channelService;
	}

	/**
	 * Fills merchant2merchantGradeQueService. The other IQueueService slots are not touched even
	 * though they share its type.
	 */
	public void setMerchant2merchantGradeQueService(
			IQueueService merchant2merchantGradeQueService) {
		IsoneModulesEngine.merchant2merchantGradeQueService = merchant2merchantGradeQueService;
	}

	public void setDeliveryService(IDeliveryService deliveryService) {
		IsoneModulesEngine.deliveryService = deliveryService;
	}

	/**
	 * Keeps the flat spelling of the field, so the property named by this setter matches the field
	 * it writes.
	 */
	public void setFlatformDelMerchantService(
			IPlatformDelMerchantService flatformDelMerchantService) {
		IsoneModulesEngine.flatformDelMerchantService = flatformDelMerchantService;
	}

	public void setDelMerchantService(IDelMerchantService delMerchantService) {
		IsoneModulesEngine.delMerchantService = delMerchantService;
	}

	public void setCode2DelMerchantService(
			ICode2DelMerchantService code2DelMerchantService) {
		IsoneModulesEngine.code2DelMerchantService = code2DelMerchantService;
	}

	public void setPayInterfaceService(IPayInterfaceService payInterfaceService) {
		IsoneModulesEngine.payInterfaceService = payInterfaceService;
	}

	public void setMerchantPaymentService(
			IMerchantPaymentService merchantPaymentService) {
		IsoneModulesEngine.merchantPaymentService = merchantPaymentService;
	}

	/**
	 * Writes only the normal-send slot. The quick-send slot, of the same type, is filled
	 * separately by setMailQuickSendService.
	 */
	public void setMailNormalSendService(IMailQueService mailNormalSendService) {
		IsoneModulesEngine.mailNormalSendService = mailNormalSendService;
	}

	public void setMailQuickSendService(IMailQueService mailQuickSendService) {
		IsoneModulesEngine.mailQuickSendService = mailQuickSendService;
	}

	public void setMailService(IMailService mailService) {
		IsoneModulesEngine.mailService = mailService;
	}

	public void setCommendService(ICommendService commendService) {
		IsoneModulesEngine.commendService = commendService;
	}

	public void setMessageService(IMessageService messageService) {
		IsoneModulesEngine.messageService = messageService;
	}

	public void setPresetReplyService(IPresetReplyTempService presetReplyService) {
		IsoneModulesEngine.presetReplyService = presetReplyService;
	}

	public void setExMessageService(IExMessageService exMessageService) {
		IsoneModulesEngine.exMessageService = exMessageService;
	}

	public void setMessageListDispatch(
			IMessageListDispatch messageListDispatch) {
		IsoneModulesEngine.messageListDispatch = messageListDispatch;
	}

	public void setExMessageStateService(
			IExMessageStateService exMessageStateService) {
		IsoneModulesEngine.exMessageStateService = exMessageStateService;
	}

	public void setCode2MessageService(
			ICode2MessageService code2MessageService) {
		IsoneModulesEngine.code2MessageService = code2MessageService;
	}

	public void setDiyService(IDiyService diyService) {
		IsoneModulesEngine.diyService = diyService;
	}

	public void setStandardProductService(
			IStandardProductService standardProductService) {
		IsoneModulesEngine.standardProductService = standardProductService;
	}

	public void setProductService(IProductService productService) {
		IsoneModulesEngine.productService = productService;
	}

	public void setProductCategoryService(
			IProductCategoryService productCategoryService) {
		IsoneModulesEngine.productCategoryService = productCategoryService;
	}

	public void setCode2ProductService(ICode2ProductService code2ProductService) {
		IsoneModulesEngine.code2ProductService = code2ProductService;
	}

	public void setPriceService(IPriceService priceService) {
		IsoneModulesEngine.priceService = priceService;
	}

	public void setPskuService(IPSkuService pskuService) {
		IsoneModulesEngine.pskuService = pskuService;
	}

	public void setAgentService(IAgentService agentService) {
		IsoneModulesEngine.agentService = agentService;
	}

	public void setAddWatermarkQueService(
			IQueueService addWatermarkQueService) {
		IsoneModulesEngine.addWatermarkQueService = addWatermarkQueService;
	}

	public void setReAddWatermarkQueService(
			IQueueService reAddWatermarkQueService) {
		IsoneModulesEngine.reAddWatermarkQueService = reAddWatermarkQueService;
	}

	public void setChangeImageSizeQueService(
			IQueueService changeImageSizeQueService) {
		IsoneModulesEngine.changeImageSizeQueService = changeImageSizeQueService;
	}

	public void setKeyCtgrAdvService(IKeyCtgrAdvService keyCtgrAdvService) {
		IsoneModulesEngine.keyCtgrAdvService = keyCtgrAdvService;
	}

	public void setMemberDisputesService(
			IMemberDisputesService memberDisputesService) {
		IsoneModulesEngine.memberDisputesService = memberDisputesService;
	}

	public void setDeliveryAddressService(
			IDeliveryAddressService deliveryAddressService) {
		IsoneModulesEngine.deliveryAddressService = deliveryAddressService;
	}

	public void setRefundService(IRefundService refundService) {
		IsoneModulesEngine.refundService = refundService;
	}

	public void setFavoriteService(IFavoriteService favoriteService) {
		IsoneModulesEngine.favoriteService = favoriteService;
	}

	public void setCreditService(ICreditService creditService) {
		IsoneModulesEngine.creditService = creditService;
	}

	public void setGroupOnService(IGroupOnService groupOnService) {
		IsoneModulesEngine.groupOnService = groupOnService;
	}

	public void setTrialOnService(ITrialOnService trialOnService) {
		IsoneModulesEngine.trialOnService = trialOnService;
	}

	public void setDepositService(IDepositService depositService) {
		IsoneModulesEngine.depositService = depositService;
	}

	public void setRecycleService(IRecycleService recycleService) {
		IsoneModulesEngine.recycleService = recycleService;
	}

	public void setCreditAppraiseRealTimeService(
			IQueueService creditAppraiseRealTimeService) {
		IsoneModulesEngine.creditAppraiseRealTimeService = creditAppraiseRealTimeService;
	}

	public void setPageManagerService(IPageManagerService pageManagerService) {
		IsoneModulesEngine.pageManagerService = pageManagerService;
	}

	public void setShopService(IShopService shopService) {
		IsoneModulesEngine.shopService = shopService;
	}

	public void setDomainService(IDomainService domainService) {
		IsoneModulesEngine.domainService = domainService;
	}

	public void setAccountService(IAccountService accountService) {
		IsoneModulesEngine.accountService = accountService;
	}

	public void setAccountServiceExt(IAccountServiceExt accountServiceExt) {
		IsoneModulesEngine.accountServiceExt = accountServiceExt;
	}

	public void setAccountLogsService(IAccountLogsService accountLogsService) {
		IsoneModulesEngine.accountLogsService = accountLogsService;
	}

	/**
	 * The parameter is named entity but holds an IAccountFreezeService. It is stored in
	 * accountFreezeService.
	 */
	public void setAccountFreezeService(IAccountFreezeService entity) {
		IsoneModulesEngine.accountFreezeService = entity;
	}

	public void setPageSEOService(IPageSEOService pageSEOService) {
		IsoneModulesEngine.pageSEOService = pageSEOService;
	}

	public void setMovieCodeService(IMovieCodeService movieCodeService) {
		IsoneModulesEngine.movieCodeService = movieCodeService;
	}

	public void setCinemaService(ICinemaService cinemaService) {
		IsoneModulesEngine.cinemaService = cinemaService;
	}

	public void setMovieScreenService(IMovieScreenService movieScreenService) {
		IsoneModulesEngine.movieScreenService = movieScreenService;
	}

	public void setMovieService(IMovieService movieService) {
		IsoneModulesEngine.movieService = movieService;
	}

	public void setMovieArrangeService(
			IMovieArrangeService movieArrangeService) {
		IsoneModulesEngine.movieArrangeService = movieArrangeService;
	}

	public void setIntegralRuleService(IIntegralRuleService service) {
		IsoneModulesEngine.integralRuleService = service;
	}

	public void setCardService(ICardService cardService) {
		IsoneModulesEngine.cardService = cardService;
	}

	public void setCardBatchService(ICardBatchService cardBatchService) {
		IsoneModulesEngine.cardBatchService = cardBatchService;
	}

	public void setCardTypeService(ICardTypeService cardTypeService) {
		IsoneModulesEngine.cardTypeService = cardTypeService;
	}

	public void setMoviePriceScheduleService(
			IMoviePriceScheduleService moviePriceScheduleService) {
		IsoneModulesEngine.moviePriceScheduleService = moviePriceScheduleService;
	}

	public void setMovieDataExchangeService(
			IMovieDataExchangeService movieDataExchangeService) {
		IsoneModulesEngine.movieDataExchangeService = movieDataExchangeService;
	}

	public void setNavigationService(INavigationService navigationService) {
		IsoneModulesEngine.navigationService = navigationService;
	}
	
	public void setSpecialPriceProductService(IQueueService specialPriceProductService) {
		IsoneModulesEngine.specialPriceProductService = specialPriceProductService;
	}

	public void setTemplateService(ITemplateService templateService) {
		IsoneModulesEngine.templateService = templateService;
	}

	/**
	 * The parameter is named iMerGeneralSysArgumentService. The field on the left is unqualified,
	 * and because no parameter shares its name it still refers to the static
	 * merGeneralSysArgumentService.
	 */
	public void setMerGeneralSysArgumentService(
			IMerGeneralSysArgumentService iMerGeneralSysArgumentService) {
		merGeneralSysArgumentService = iMerGeneralSysArgumentService;
	}
	
	public void setSimpleInfoService(ISimpleInfoService simpleInfoService){
		IsoneModulesEngine.simpleInfoService = simpleInfoService;
	}

	public void setMemberGroupUpdateByRuleQueueService(
			IQueueService memberGroupUpdateByRuleQueueService) {
		IsoneModulesEngine.memberGroupUpdateByRuleQueueService = memberGroupUpdateByRuleQueueService;
	}

	/**
	 * Returns the shared delTempService slot. It is paired with setDelTempService just below.
	 */
	public IDeliveryTemlateService getDelTempService() {
		return delTempService;
	}

	public void setDelTempService(IDeliveryTemlateService delTempService) {
		IsoneModulesEngine.delTempService = delTempService;
	}

	/**
	 * Writes systemAdminService only. The other three IAdminService slots each need their own
	 * setter call.
	 */
	public void setSystemAdminService(IAdminService systemAdminService) {
		IsoneModulesEngine.systemAdminService = systemAdminService;
	}

	public void setOrganizationAdminService(IAdminService organizationAdminService) {
		IsoneModulesEngine.organizationAdminService = organizationAdminService;
	}

	public void setMerchantAdminService(IAdminService merchantAdminService) {
		IsoneModulesEngine.merchantAdminService = merchantAdminService;
	}

	public void setDeliveryTicketTypeService(IDeliveryTicketTypeService deliveryTicketTypeService) {
		IsoneModulesEngine.deliveryTicketTypeService = deliveryTicketTypeService;
	}

	public void setDeliveryTicketBatchService(IDeliveryTicketBatchService deliveryTicketBatchService) {
		IsoneModulesEngine.deliveryTicketBatchService = deliveryTicketBatchService;
	}

	public void setDeliveryTicketService(IDeliveryTicketService deliveryTicketService) {
		IsoneModulesEngine.deliveryTicketService = deliveryTicketService;
	}

	/**
	 * 初始化调用第三方接口服务
	 * @param service
	 */
	public void setCallThirdService(ICallThirdService service) {
		// Assigns through this to the static callThirdService slot. Readers everywhere see the new
		// value.
		this.callThirdService = service;
	}
	/**
	 * 初始化发送订单到第三方的队列服务
	 * @param addOrderToThirdCRMService
	*/ 
	public void setAddOrderToThirdCRMService(IQueueService addOrderToThirdCRMService) {
        this.addOrderToThirdCRMService = addOrderToThirdCRMService;
    }
	
	/**
	 * 初始化支付宝生成二维码服务
	 * @param qrCodeService
	 */
	public void setQrCodeService(IQRCodeService qrCodeService) {
		this.qrCodeService = qrCodeService;
	}
    /**
     * 初始化百度地图服务
     * @param baiduMapService
     */
    public void setBaiduMapService(BaiduMapService baiduMapService){
        this.baiduMapService = baiduMapService;
    }

	/**
	 * With the lowercase i after set, the JavaBeans property name is iCpsService, which matches
	 * the field.
	 */
	public void setiCpsService(ICpsService iCpsService){
		this.iCpsService = iCpsService;
	}


	public void setSaasMerchantService(ISaasMerchantService saasMerchantService) {
		this.saasMerchantService = saasMerchantService;
	}

	public void setOpenPlatformParamsService(
			IOpenPlatformParamsService openPlatformParamsService) {
		this.openPlatformParamsService = openPlatformParamsService;
	}

	public void setOpenPlatformShopService(
			IOpenPlatformShopService openPlatformShopService) {
		this.openPlatformShopService = openPlatformShopService;
	}

	public void setOpenPlatformShopCodeService(
			IOpenPlatformShopCodeService openPlatformShopCodeService) {
		this.openPlatformShopCodeService = openPlatformShopCodeService;
	}

	public void setMedicationRecordService(
			IMedicationRecordService medicationRecordService) {
		this.medicationRecordService = medicationRecordService;
	}
	public void setPrintTemplateService(
				IPrintTemplateService printTemplateService) {
			this.printTemplateService = printTemplateService;
	}
	public void setCascadingStyleSheetService(
			ICascadingStyleSheetService cascadingStyleSheetService) {
		this.cascadingStyleSheetService = cascadingStyleSheetService;
	}
	
	
	/**
	 * The parameter is named operateService even though this setter fills the webService-side
	 * AngJie stock slot. The same parameter name is reused in all eight AngJie setters.
	 */
	public void setAngJieERPStockService(IAngJieERPStockService operateService){
		IsoneModulesEngine.angJieERPStockService=operateService;
	}
	public void setAngJieBasicInfoService(IAngJieBasicInfoService operateService){
		IsoneModulesEngine.angJieBasicInfoService=operateService;
	}
	
	public void setAngJieOrderInfoService(IAngJieOrderInfoService operateService){
		IsoneModulesEngine.angJieOrderInfoService=operateService;
	}
	public void setOperateAngJieStockService(IOperateAngJieStockService operateService){
		IsoneModulesEngine.operateAngJieStockService=operateService;
	}
	public void setOperateAngJieBasicInfoService(IOperateAngJieBasicInfoService operateService){
		IsoneModulesEngine.operateAngJieBasicInfoService=operateService;
	}
	
	/**
	 * Assigns through this, while the AngJie setters above name the class. Both forms write the
	 * same static field.
	 */
	public void setAngJieMemberInfoService(IAngJieMemberInfoService operateService) {
		this.angJieMemberInfoService = operateService;
	}

	public void setOperateAngJieMemberService(IOperateAngJieMemberService operateService) {
		this.operateAngJieMemberService = operateService;
	}

	public void setOperateAngJieOrderService(IOperateAngJieOrderService operateService) {
		this.operateAngJieOrderService = operateService;
	}
	public void setExchangeThirdStoreCardService(IExchangeThirdStoreCardService service){
		this.exchangeThirdStoreCardService = service;
	}
	
	public void setSupplierService(ISupplierService supplierService){
		this.supplierService = supplierService;
	}
	
	public void setSupplierAdminService(IAdminService supplierAdminService){
		this.supplierAdminService = supplierAdminService;
	}

	public void setLotteryService(ILotteryService lotteryService) {
		this.lotteryService = lotteryService;
	}
	public void setCktemplateService(ICKTemplateService service){
		this.cktemplateService=service;
	}

	public void setSytErpService(ISytErpService service){
		this.sytErpService=service;
	}

	public void setStoredCardTypeService(IStoredCardTypeService storedCardTypeService) {
		this.storedCardTypeService = storedCardTypeService;
	}

	public void setStoredCardBatchService(IStoredCardBatchService storedCardBatchService) {
		this.storedCardBatchService = storedCardBatchService;
	}

	public void setStoredCardService(IStoredCardService storedCardService) {
		this.storedCardService = storedCardService;
	}
	/**
	 * The lowercase s after set makes the JavaBeans property name sCardPayTransLog.
	 */
	public void setsCardPayTransLog(IPayTransactionLog sCardPayTransLog) {
		this.sCardPayTransLog = sCardPayTransLog;
	}
	public void setRollbackStoredCard(IRollbackStoredCard rollbackStoredCard) {
		this.rollbackStoredCard = rollbackStoredCard;
	}

	public void setStoredCardBlacklist(IBlacklist service){
		this.storedCardBlacklist = service;
	}
	
	public void setMovieRuleService(IMovieRuleService movieRuleService) {
		this.movieRuleService = movieRuleService;
	}
	
	public void setServiceStore(IServiceStore serviceStore) {
		this.serviceStore = serviceStore;
	}

	/**
	 * Fills the IQueueService slot autoGiveUserIntegralFailQue. The parameter is named que.
	 */
	public void setAutoGiveUserIntegralFailQue(IQueueService que) {
		this.autoGiveUserIntegralFailQue = que;
	}
	/**
	 * 初始化第三方会员服务
	 * @param thirdUserService
	*/ 
	public void setThirdUserService(IThirdUserService thirdUserService) {
        this.thirdUserService = thirdUserService;
    }
	public void setThirdBlocUserService(IThirdBlocUserService thirdBlocUserService){
		this.thirdBlocUserService = thirdBlocUserService;
	}
    public void setThirdBlocUserAccountService(IThirdBlocUserAccountService thirdBlocUserAccount){
    	this.thirdBlocUserAccountService = thirdBlocUserAccount;
    }

    /**
     * The parameter is named accountAddEventBus but is stored in accountUpdateEventBus.
     * userProcessEventBus, of the same EventBus type, is left untouched.
     */
    public void setAccountUpdateEventBus(EventBus accountAddEventBus) {
        this.accountUpdateEventBus = accountAddEventBus;
    }

    
    public void setPaymentReconciliationService(IPaymentReconciliationService paymentReconciliationService) {
      this.paymentReconciliationService=paymentReconciliationService;
    }

    /**
     * Fills userProcessEventBus only. accountUpdateEventBus is set separately by
     * setAccountUpdateEventBus.
     */
    public void setUserProcessEventBus(EventBus eventBus) {
        this.userProcessEventBus = eventBus;
    }

    public void setProductLedgerLogService(IProductLedgerLogService productLedgerLogService) {
		this.productLedgerLogService = productLedgerLogService;
	}

    public void setOrderTrackingInfoService(IOrderTrackingInfoService orderTrackingInfoService) {
		this.orderTrackingInfoService = orderTrackingInfoService;
	}

	/**
	 * Returns the shared afterService slot. It returns null until setAfterService has run.
	 */
	public IAfterService getAfterService() {
		return afterService;
	}

	public void setAfterService(IAfterService afterService) {
		this.afterService = afterService;
	}

    /**
     * Reads the static paymentLogService slot that setPaymentLogService writes through this.
     */
    public IPaymentLogService getPaymentLogService() {
        return paymentLogService;
    }

    public void setPaymentLogService(IPaymentLogService paymentLogService) {
        this.paymentLogService = paymentLogService;
    }

	/**
	 * Returns the shared userExportService value written by setUserExportService.
	 */
	public IExportFileService getUserExportService() {
		return userExportService;
	}

	public void setUserExportService(IExportFileService userExportService) {
		this.userExportService = userExportService;
	}

	public void setWeiXinService(IWeiXinService weiXinService) {
		IsoneModulesEngine.weiXinService = weiXinService;
	}

    /**
     * The last setter in the class. It writes weiXinContext independently of weiXinService, so
     * either can be null while the other is set.
     */
    public void setWeiXinContext(IWeiXinContext weiXinContext) {
        IsoneModulesEngine.weiXinContext = weiXinContext;
    }
}
