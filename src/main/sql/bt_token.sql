-- Bearer tokens (DataSource bt_token, authenticator.bearer.tokenDataSource).
-- expires: UTC epoch seconds; NULL means the token never expires.
CREATE TABLE IF NOT EXISTS bt_token (
    access_token VARCHAR(128) NOT NULL PRIMARY KEY,
    username VARCHAR(64) NOT NULL,
    expires BIGINT
);
