-- Tables of the OFTP2 server, HSQL dialect. Run once when the database is new.
CREATE TABLE serversettings(vkey VARCHAR(255) NOT NULL PRIMARY KEY,vvalue VARCHAR(2048));
CREATE TABLE keydata(storagetype INTEGER NOT NULL PRIMARY KEY,keystoredata VARBINARY(16777216),lastchanged BIGINT NOT NULL);
