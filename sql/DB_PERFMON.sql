CREATE TABLE DB_PERFMON (
	host_name VARCHAR2(64) NOT NULL,
	db_sid VARCHAR2(64) NOT NULL,
	act_session NUMBER(19),
	session_logic_reads NUMBER(19),
	lock_wait_session NUMBER(19),
	execution NUMBER(19),
	collect_time VARCHAR2(14),
	saved_time VARCHAR2(14),
	saved_hh VARCHAR2(2)
);
