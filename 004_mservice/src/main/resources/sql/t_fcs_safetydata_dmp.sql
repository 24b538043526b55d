-- 支付安全巡检DMP路由：应用对应的缺陷路由与负责人
CREATE TABLE IF NOT EXISTS t_fcs_safetydata_dmp (
    fappid VARCHAR(50) NOT NULL PRIMARY KEY,
    frouteid VARCHAR(100),
    fphone VARCHAR(50)
);
