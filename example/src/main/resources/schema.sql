CREATE TABLE IF NOT EXISTS proconnect_session (
    session_id VARCHAR(255) PRIMARY KEY,
    token CLOB NOT NULL,
    expiration_date TIMESTAMP NOT NULL
);
