-- Tables that the serial number file's SQL reads (bd_snmainfile plug-in).
CREATE TABLE t_bd_snmainfile (
    fid BIGINT PRIMARY KEY,
    fmaterialid BIGINT,
    ffinalaudittrailid BIGINT
);

CREATE TABLE t_bd_snmovetrack (
    fid BIGINT PRIMARY KEY,
    fbizhappendate TIMESTAMP,
    fbllentityid VARCHAR(100),
    fbiztypeid BIGINT,
    fbillno VARCHAR(100),
    fsrcsupplierid BIGINT,
    fdescustomerid BIGINT,
    fbizdeptid BIGINT,
    fkeeporgid BIGINT,
    fdeptid BIGINT,
    fwarehouseid BIGINT,
    flocationid BIGINT,
    fnowinvaccid BIGINT,
    fbillstatus VARCHAR(1),
    fauditdate TIMESTAMP,
    fsrcinvorgid BIGINT,
    fsrcwarehouseid BIGINT,
    fsrclocationid BIGINT,
    finlotnum VARCHAR(100),
    foutlotnum VARCHAR(100)
);

CREATE TABLE t_bd_snmovetrack_rel (
    fid BIGINT PRIMARY KEY,
    ftrackid BIGINT,
    fsnmainfileid BIGINT
);
