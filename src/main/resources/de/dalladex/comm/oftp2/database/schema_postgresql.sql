-- Tables of the OFTP2 server, PostgreSQL dialect. Run once when the database is new.
CREATE TABLE serversettings(vkey VARCHAR(255) NOT NULL PRIMARY KEY,vvalue VARCHAR(2048));
CREATE TABLE keydata(storagetype INTEGER NOT NULL PRIMARY KEY,keystoredata BYTEA,lastchanged BIGINT NOT NULL);
