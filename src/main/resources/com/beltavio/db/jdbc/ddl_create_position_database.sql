-- Schema of the position database (DatabaseUpgrader.LATEST_VERSION).
CREATE TABLE position (id INTEGER PRIMARY KEY, identity VARCHAR(36), timestamp TIMESTAMP, latitude DOUBLE, longitude DOUBLE, altitude DOUBLE, save_time TIMESTAMP);
CREATE INDEX position_time_idx ON position (timestamp);
CREATE SEQUENCE position_id_seq;
CREATE TABLE database_version (version INTEGER, upgraded TIMESTAMP);
