-- Tables of the rules and mutants tests: name is NOT NULL, country and total are nullable
DROP SCHEMA IF EXISTS qsrules CASCADE;
CREATE SCHEMA qsrules;
CREATE TABLE qsrules.customer (id int PRIMARY KEY, name varchar(16) NOT NULL, country varchar(2));
CREATE TABLE qsrules.orders (id int PRIMARY KEY, cust_id int REFERENCES qsrules.customer(id), total numeric(8,2));
INSERT INTO qsrules.customer VALUES (1, 'ann', 'ES'), (2, 'bob', NULL), (3, 'carl', 'FR');
INSERT INTO qsrules.orders VALUES (10, 1, 50), (11, 1, 150), (12, 2, NULL), (13, NULL, 300);
