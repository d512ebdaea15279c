-- The SMScat SMS gateway's out-box, written over JDBC by
-- net.taltevan.isone.modules.sms.impl.smscat.SmsCatDAO (settings smsCatInfo.properties beside it):
-- one row per message piece; the gateway sends what it finds there. Database "smscat"; .ci/db-setup loads it.

CREATE TABLE IF NOT EXISTS OutBox (
    Mbno      varchar,
    Msg       varchar,
    Report    integer,
    ComPort   integer,
    Username  varchar,
    V1        varchar,
    V2        varchar,
    V3        varchar,
    V4        varchar,
    V5        varchar
);
