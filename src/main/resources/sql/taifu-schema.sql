-- Taifu ERP exchange tables read and written over JDBC by net.taltevan.thirdinterface.taifu
-- (ThirdConnection, settings net/taltevan/thirdinterface/taifu/bean/userInfo.properties).
-- Database "taifu"; .ci/db-setup loads it.
-- The ERP writes a change as a row of tb_trans_to_ec (c_proc: 品牌, 商品, 商品属性, 库存异动, 会员;
-- c_type: 新增, 修改, 删除; c_key1/c_key2: the changed row's key) beside the changed row itself; each
-- process takes the rows above the c_id it last recorded in tb_trans_status under its c_proc.

CREATE TABLE IF NOT EXISTS tb_trans_to_ec (
    c_id    serial PRIMARY KEY,
    c_proc  varchar NOT NULL,
    c_type  varchar,
    c_key1  varchar,
    c_key2  varchar,
    c_key3  varchar
);

-- Column order matters: the processes insert "values(c_proc, c_id, c_dt, c_status)".
CREATE TABLE IF NOT EXISTS tb_trans_status (
    c_proc    varchar PRIMARY KEY,
    c_id      integer,
    c_dt      timestamp,
    c_status  varchar
);

CREATE TABLE IF NOT EXISTS tb_trademark (
    c_tcode  varchar PRIMARY KEY,
    c_name   varchar
);

CREATE TABLE IF NOT EXISTS tb_gds (
    c_gcode       varchar PRIMARY KEY,
    c_name        varchar,
    c_ccode       varchar,
    c_trademark   varchar,
    c_produce     varchar,
    c_basic_unit  varchar,
    c_price       numeric(12,2),
    c_model       varchar
);

CREATE TABLE IF NOT EXISTS tb_gds_stock_size (
    c_guid      varchar PRIMARY KEY,
    c_gcode     varchar,
    c_barcode   varchar,
    c_gs_id     varchar,
    c_gs_value  varchar
);

CREATE TABLE IF NOT EXISTS tb_gdsstore_chg (
    c_gcode    varchar,
    c_barcode  varchar,
    c_number   integer
);

CREATE TABLE IF NOT EXISTS tb_customer (
    c_no            varchar PRIMARY KEY,
    c_tele2         varchar,
    c_canuse_score  numeric
);

-- Mobile numbers of the shop's members who are not yet ERP customers (SendOnLineUserToThirdProcess).
CREATE TABLE IF NOT EXISTS tb_customer_ec (
    c_tele2  varchar
);
