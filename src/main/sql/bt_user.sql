-- Users of the bearer-token API (DataSource bt_user, authenticator.bearer.datasource).
CREATE TABLE IF NOT EXISTS bt_user (
    username VARCHAR(64) NOT NULL PRIMARY KEY,
    password VARCHAR(128),
    email VARCHAR(128)
);
