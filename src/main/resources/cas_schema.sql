-- The project's tables that its raw SQL names, with just the columns that SQL uses. The in-memory
-- database of the host stand-in (kd.bos.stub.Database) runs this file when it starts.
-- Each table is the table of an entity, or of an entry of it ("entity.entry"), as its comment
-- says; a column's comment names the property (path) it holds. In an entity's table fid is the
-- object's id; in an entry's table fid is the bill's id and fentryid the row's id.
CREATE TABLE IF NOT EXISTS T_CAS_AgentPayBillEntry (
    fid BIGINT NOT NULL DEFAULT 0,
    fentryid BIGINT NOT NULL DEFAULT 0,
    famount VARCHAR(255) DEFAULT ' ' COMMENT 'e_encryptamount',
    flocalamount VARCHAR(255) DEFAULT ' ' COMMENT 'e_encryptlocalamt',
    fplainamount DECIMAL(23, 10) DEFAULT 0 COMMENT 'e_amount',
    fplainlocalamount DECIMAL(23, 10) DEFAULT 0 COMMENT 'e_localamt'
);
COMMENT ON TABLE T_CAS_AgentPayBillEntry IS 'cas_agentpaybill.entry';
CREATE TABLE IF NOT EXISTS T_CAS_PayInfoEntry (
    fentryid BIGINT NOT NULL DEFAULT 0,
    fid BIGINT NOT NULL DEFAULT 0,
    fpaystatus VARCHAR(10) DEFAULT ' ' COMMENT 'entry_paystatus',
    flastmodifytime TIMESTAMP COMMENT 'entry_lastmodifytime'
);
COMMENT ON TABLE T_CAS_PayInfoEntry IS 'cas_payapplybill.cas_payinfo';
CREATE TABLE IF NOT EXISTS T_CAS_ReceivingBillEntry (
    FID BIGINT NOT NULL DEFAULT 0,
    FENTRYID BIGINT NOT NULL DEFAULT 0,
    FSEQ INT DEFAULT 0 COMMENT 'seq'
);
COMMENT ON TABLE T_CAS_ReceivingBillEntry IS 'cas_recbill.entry';
CREATE TABLE IF NOT EXISTS T_CAS_BankJournal (
    fid BIGINT NOT NULL DEFAULT 0,
    forgid BIGINT DEFAULT 0 COMMENT 'org.id',
    fperiodid BIGINT DEFAULT 0 COMMENT 'period.id',
    fischeck CHAR(1) DEFAULT '0' COMMENT 'ischeck'
);
COMMENT ON TABLE T_CAS_BankJournal IS 'cas_bankjournal';
CREATE TABLE IF NOT EXISTS T_CAS_BankStatement (
    fid BIGINT NOT NULL DEFAULT 0,
    forgid BIGINT DEFAULT 0 COMMENT 'org.id',
    fperiodid BIGINT DEFAULT 0 COMMENT 'period.id',
    fischeck CHAR(1) DEFAULT '0' COMMENT 'ischeck'
);
COMMENT ON TABLE T_CAS_BankStatement IS 'cas_bankstatement';
CREATE TABLE IF NOT EXISTS T_CAS_CashMgtInit (
    fid BIGINT NOT NULL DEFAULT 0,
    fperiodtypeid BIGINT DEFAULT 0 COMMENT 'periodtype.id',
    fstartperiodid BIGINT DEFAULT 0 COMMENT 'startperiod.id',
    fstacurrencyid BIGINT DEFAULT 0 COMMENT 'standardcurrency.id',
    fexratetableid BIGINT DEFAULT 0 COMMENT 'exratetable.id'
);
COMMENT ON TABLE T_CAS_CashMgtInit IS 'cas_cashmgtinit';
CREATE TABLE IF NOT EXISTS T_CAS_CashMgtInitBank (
    fid BIGINT NOT NULL DEFAULT 0,
    fentryid BIGINT NOT NULL DEFAULT 0,
    fjournaldebit DECIMAL(23, 10) DEFAULT 0 COMMENT 'bank_journaldebit',
    fjournalcredit DECIMAL(23, 10) DEFAULT 0 COMMENT 'bank_journalcredit',
    fjournalbalance DECIMAL(23, 10) DEFAULT 0 COMMENT 'bank_journalbalance'
);
COMMENT ON TABLE T_CAS_CashMgtInitBank IS 'cas_cashmgtinit.entrybank';
CREATE TABLE IF NOT EXISTS T_CAS_PaymentBill_e (
    fid BIGINT NOT NULL DEFAULT 0,
    fversion VARCHAR(50) DEFAULT ' ' COMMENT 'version',
    fmatchflag CHAR(1) DEFAULT '0' COMMENT 'matchflag',
    fispreflag CHAR(1) DEFAULT '0' COMMENT 'ispreflag'
);
COMMENT ON TABLE T_CAS_PaymentBill_e IS 'cas_paybill';
CREATE TABLE IF NOT EXISTS T_CAS_PaymentBillEntry (
    fid BIGINT NOT NULL DEFAULT 0,
    fentryid BIGINT NOT NULL DEFAULT 0,
    FActAmount DECIMAL(23, 10) DEFAULT 0 COMMENT 'e_actamt',
    FLocalAmount DECIMAL(23, 10) DEFAULT 0 COMMENT 'e_localamt'
);
COMMENT ON TABLE T_CAS_PaymentBillEntry IS 'cas_paybill.entry';
