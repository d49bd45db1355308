CREATE TABLE IF NOT EXISTS t_sm_salorderentry (
    fentryid BIGINT PRIMARY KEY,
    fdeliverbaseqtyup DECIMAL(23, 10)
);
CREATE TABLE IF NOT EXISTS t_sm_salorderentry_r (
    fentryid BIGINT PRIMARY KEY,
    fassociatedbaseqty DECIMAL(23, 10)
);
