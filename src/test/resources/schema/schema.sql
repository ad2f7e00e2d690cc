-- Source schema and reduced schema with the same tables (unquoted mixed case names, that PostgreSQL folds).
-- The reduced schema belongs to a login role of the same name, as the program connects to it.
DO $$ BEGIN
	IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'qsschema_red') THEN CREATE ROLE qsschema_red LOGIN; END IF;
END $$;
DROP SCHEMA IF EXISTS qsschema_src CASCADE;
DROP SCHEMA IF EXISTS qsschema_red CASCADE;
CREATE SCHEMA qsschema_src;
CREATE SCHEMA qsschema_red AUTHORIZATION qsschema_red;

CREATE TABLE qsschema_src.Customer (Id int PRIMARY KEY, Name varchar(16) NOT NULL);
CREATE TABLE qsschema_src.Orders (Id int PRIMARY KEY, Cust_Id int CONSTRAINT fk_orders_customer REFERENCES qsschema_src.Customer(Id), Total numeric(8,2));
CREATE TABLE qsschema_src.Item (Order_Id int CONSTRAINT fk_item_orders REFERENCES qsschema_src.Orders(Id), Line int, Product varchar(16), PRIMARY KEY (Order_Id, Line));
CREATE VIEW qsschema_src.Big_Orders AS SELECT Id, Total FROM qsschema_src.Orders WHERE Total > 100;
INSERT INTO qsschema_src.Customer VALUES (1, 'ann'), (2, 'bob'), (3, 'carl');
INSERT INTO qsschema_src.Orders VALUES (10, 1, 50), (11, 2, 150), (12, 3, 250);
INSERT INTO qsschema_src.Item VALUES (10, 1, 'pen'), (10, 2, 'ink'), (11, 1, 'book'), (12, 1, 'desk');

CREATE TABLE qsschema_red.Customer (Id int PRIMARY KEY, Name varchar(16) NOT NULL);
CREATE TABLE qsschema_red.Orders (Id int PRIMARY KEY, Cust_Id int CONSTRAINT fk_orders_customer REFERENCES qsschema_red.Customer(Id), Total numeric(8,2));
CREATE TABLE qsschema_red.Item (Order_Id int CONSTRAINT fk_item_orders REFERENCES qsschema_red.Orders(Id), Line int, Product varchar(16), PRIMARY KEY (Order_Id, Line));
-- rows of a previous reduction
INSERT INTO qsschema_red.Customer VALUES (9, 'old');
INSERT INTO qsschema_red.Orders VALUES (19, 9, 1);
INSERT INTO qsschema_red.Item VALUES (19, 1, 'old');
