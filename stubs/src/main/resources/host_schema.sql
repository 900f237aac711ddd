-- Stand-in for the host platform: the host's own tables that the project's SQL reads or writes,
-- created in the in-memory database (kd.bos.stub.Database) when it starts.
-- Bill links: source bill -> target bill (FSTableId/FTTableId name the entities' tables).
CREATE TABLE IF NOT EXISTS T_BOTP_BillTracker (
    FID BIGINT NOT NULL PRIMARY KEY,
    FSTableId BIGINT DEFAULT 0,
    FSBillId BIGINT DEFAULT 0,
    FTTableId BIGINT DEFAULT 0,
    FTBillId BIGINT DEFAULT 0
);
-- Data locks: an object of an entity locked by an operation.
CREATE TABLE IF NOT EXISTS T_BD_DataLock (
    FID BIGINT NOT NULL PRIMARY KEY,
    FEntityKey VARCHAR(100) DEFAULT ' ',
    FOperationKey VARCHAR(100) DEFAULT ' ',
    FObjectID VARCHAR(100) DEFAULT ' '
);
-- Business ids held by a distributed transaction (kdtx) until its tasks have run.
CREATE TABLE IF NOT EXISTS T_KDTX_BusinessLock (
    FXID BIGINT NOT NULL,
    FBusinessType VARCHAR(100) DEFAULT ' ',
    FBusinessID VARCHAR(100) NOT NULL
);
-- The entity whose bills a table id of T_BOTP_BillTracker names (kept by kd.bos.stub.service.BillLinks).
CREATE TABLE IF NOT EXISTS T_BOTP_TableDefine (
    FTableId BIGINT NOT NULL PRIMARY KEY,
    FEntityNumber VARCHAR(100) NOT NULL
);
