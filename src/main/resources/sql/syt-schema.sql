-- SYT ERP exchange tables read and written over JDBC by net.taltevan.thirdinterface.syt.impl.SytErpServiceImpl
-- (ErpConnection, settings net/taltevan/thirdinterface/syt/conn/erpInfo.properties).
-- Database "syt"; .ci/db-setup loads it.

-- Orders sent by the shop (SytErpSaveProcess), their state set by the ERP and read back.
CREATE TABLE IF NOT EXISTS orderBill (
    oId                  varchar PRIMARY KEY,
    cMemberId            varchar,
    cOrderDateTime       timestamp,
    cPayType             varchar,
    cType                varchar,
    cAuditDatetime       timestamp,
    cProcessStatus       varchar,
    payState             varchar,
    orderTotal           double precision,
    orderHasPayPrice     double precision,
    orderToBePayPrice    double precision,
    isDeliveryPoint      integer,
    cDeliverAddress      varchar,
    cName                varchar,
    cTelephone           varchar,
    cArriveTime          varchar,
    cDeliverTime         varchar,
    cOthers              varchar,
    cNote                varchar,
    cOrderType           varchar,
    cDeliveryMode        varchar,
    cDeliveryArea        varchar,
    cPostalCode          varchar,
    totalDeliveryPrice   double precision,
    cBillNo              varchar,
    cDelMerchantName     varchar,
    cOwnDelivername      varchar,
    cOrderprocessing     varchar,
    cloginId             varchar,
    cCardId              varchar,
    cBuyerMessage        varchar,
    cFplx                varchar,
    cInvoiceTitle        varchar,
    cInvoiceContent      varchar,
    cInvoiceDescription  varchar,
    is_zx                varchar,
    duifname             varchar,
    duifbsh              varchar,
    receiver_state       varchar,
    receiver_city        varchar,
    receiver_district    varchar
);

CREATE TABLE IF NOT EXISTS orderDetail (
    oId        varchar,
    acId       varchar,
    whId       varchar,
    skuId      varchar,
    cGcode     varchar,
    cName      varchar,
    isPresent  integer,
    cType      varchar,
    cPrice     double precision,
    cPriceDisc double precision,
    cNumber    double precision,
    cSpid      varchar
);

CREATE TABLE IF NOT EXISTS orderPay (
    oId         varchar,
    cAmount     double precision,
    cStatus     varchar,
    cType       varchar,
    cBank       varchar,
    cAccount    varchar,
    cName       varchar,
    cPayAmount  double precision,
    cNote       varchar,
    cPayDate    timestamp
);

CREATE TABLE IF NOT EXISTS orderStatus (
    oId                 varchar,
    rq                  timestamp,
    old_payState        varchar,
    old_cProcessStatus  varchar,
    new_payState        varchar,
    new_cProcessStatus  varchar
);

-- The ERP's members (ret_gukezl) and their promotion cards with points (ret_cuxiaoka).
CREATE TABLE IF NOT EXISTS ret_gukezl (
    gukeid  varchar PRIMARY KEY,
    idcard  varchar
);

CREATE TABLE IF NOT EXISTS ret_cuxiaoka (
    cardid    varchar PRIMARY KEY,
    kkhcode   varchar,
    gukeid    varchar,
    jifen     numeric(12,2),
    beactive  varchar,
    isdj      varchar,
    kaleixid  varchar
);

-- Points taken into the shop, sent back negated (SytErpImportMemberIntegralProcess).
CREATE TABLE IF NOT EXISTS wkt2syt_hy (
    rq       date,
    cardid   varchar,
    kkhcode  varchar,
    idcard   varchar,
    jifen    double precision,
    is_zx    varchar
);

-- Products (spkfk) with their stock per location (hwsp) and the locations (huoweizl).
CREATE TABLE IF NOT EXISTS spkfk (
    spid      varchar PRIMARY KEY,
    lshj      numeric(12,2),
    hshjj     numeric(12,2),
    beactive  varchar
);

CREATE TABLE IF NOT EXISTS huoweizl (
    hw        varchar PRIMARY KEY,
    huowname  varchar
);

CREATE TABLE IF NOT EXISTS hwsp (
    spid   varchar,
    hw     varchar,
    hwshl  numeric(12,2)
);
