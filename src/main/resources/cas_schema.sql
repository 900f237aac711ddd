-- The project's tables that its raw SQL names, with just the columns that SQL uses. The in-memory
-- database of the host stand-in (kd.bos.stub.Database) runs this file when it starts.
CREATE TABLE IF NOT EXISTS T_CAS_AgentPayBillEntry (
    fid BIGINT NOT NULL DEFAULT 0,
    famount VARCHAR(255) DEFAULT ' ',
    flocalamount VARCHAR(255) DEFAULT ' ',
    fplainamount DECIMAL(23, 10) DEFAULT 0,
    fplainlocalamount DECIMAL(23, 10) DEFAULT 0
);
CREATE TABLE IF NOT EXISTS T_CAS_PayInfoEntry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL DEFAULT 0,
    fpaystatus VARCHAR(10) DEFAULT ' ',
    flastmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS T_CAS_ReceivingBillEntry (
    FENTRYID BIGINT NOT NULL PRIMARY KEY,
    FSEQ INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS T_CAS_BankJournal (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    fischeck CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS T_CAS_BankStatement (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    fischeck CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS T_CAS_CashMgtInit (
    fid BIGINT NOT NULL PRIMARY KEY,
    fperiodtypeid BIGINT DEFAULT 0,
    fstartperiodid BIGINT DEFAULT 0,
    fstacurrencyid BIGINT DEFAULT 0,
    fexratetableid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS T_CAS_CashMgtInitBank (
    fid BIGINT NOT NULL DEFAULT 0,
    fjournaldebit DECIMAL(23, 10) DEFAULT 0,
    fjournalcredit DECIMAL(23, 10) DEFAULT 0,
    fjournalbalance DECIMAL(23, 10) DEFAULT 0
);
CREATE TABLE IF NOT EXISTS T_CAS_PaymentBill_e (
    fid BIGINT NOT NULL PRIMARY KEY,
    fversion VARCHAR(50) DEFAULT ' ',
    fmatchflag CHAR(1) DEFAULT '0',
    fispreflag CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS T_CAS_PaymentBillEntry (
    fid BIGINT NOT NULL DEFAULT 0,
    FActAmount DECIMAL(23, 10) DEFAULT 0,
    FLocalAmount DECIMAL(23, 10) DEFAULT 0
);
