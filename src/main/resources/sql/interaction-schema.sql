-- ERP exchange tables read and written by the interaction module's DAOs
-- (net.taltevan.isone.modules.interaction.dao.Ext*DAO). The same DAOs serve both data sources,
-- so this one schema is loaded into both databases: "interaction" (bean datasource_interaction,
-- the ERP side) and "interaction_local" (bean datasource_interaction_local). .ci/db-setup loads it.
-- ProcStatus: 0 = waiting to be taken over by the other side, 1 = done.

CREATE TABLE IF NOT EXISTS tblMemberInfo (
    CardID      integer PRIMARY KEY,
    IDCard      varchar,
    Sex         integer,
    PostalCode  varchar,
    UpdateTime  timestamp,
    Address     varchar,
    Email       varchar,
    ProcTime    timestamp,
    BirthDay    timestamp,
    TelNo       varchar,
    ProcStatus  integer,
    Mobile      varchar
);

CREATE TABLE IF NOT EXISTS tblCardInfo (
    CardID      integer PRIMARY KEY,
    CardNo      varchar,
    UpdateTime  timestamp,
    Status      integer,
    ProcTime    timestamp,
    EndDate     timestamp,
    MemberName  varchar,
    CardType    integer,
    ProcStatus  integer,
    RegDate     timestamp
);

CREATE TABLE IF NOT EXISTS tblCardType (
    CardType      integer PRIMARY KEY,
    UpdateTime    timestamp,
    ProcTime      timestamp,
    CardTypeName  varchar,
    ProcStatus    integer,
    CardClassID   integer,
    CardTypeLevel integer
);

CREATE TABLE IF NOT EXISTS tblCardLevel (
    CardClassID       integer,
    CardTypeLevel     integer,
    ProcTime          timestamp,
    ProcStatus        integer,
    CardTypeLevelName varchar,
    UpdateTime        timestamp,
    PRIMARY KEY (CardClassID, CardTypeLevel)
);

CREATE TABLE IF NOT EXISTS tblCardScore (
    CardID         integer PRIMARY KEY,
    UpdateTime     timestamp,
    ProcTime       timestamp,
    EffectiveScore real,
    ProcStatus     integer
);

CREATE TABLE IF NOT EXISTS tblExchangeScore (
    ID           integer PRIMARY KEY,
    CardID       integer,
    Memo         varchar,
    ProcTime     timestamp,
    Score        real,
    ExchangeTime timestamp,
    ProcStatus   integer
);
