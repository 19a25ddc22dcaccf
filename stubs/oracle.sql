-- Stand-in for the Oracle database: H2 in Oracle mode runs this script on connect (see README.md).
-- Column 1 of the query is the object's bytes, column 2 its numeric id.
CREATE TABLE IMAGES (ID NUMBER(10) PRIMARY KEY, CONTENT BLOB);
INSERT INTO IMAGES VALUES (101, X'89504E470D0A1A0A');
INSERT INTO IMAGES VALUES (102, X'3C656C6D2F3E');
