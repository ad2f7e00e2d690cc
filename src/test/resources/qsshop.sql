-- Sample database of the reduction tests: source schema qsshop and reduced schema qsshop_red,
-- each reached by a login role of the same name (search_path "$user")
DROP SCHEMA IF EXISTS qsshop CASCADE;
DROP SCHEMA IF EXISTS qsshop_red CASCADE;
DO $$ BEGIN
	IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'qsshop') THEN CREATE ROLE qsshop LOGIN SUPERUSER; END IF;
	IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'qsshop_red') THEN CREATE ROLE qsshop_red LOGIN; END IF;
END $$;
CREATE SCHEMA qsshop AUTHORIZATION qsshop;
CREATE SCHEMA qsshop_red AUTHORIZATION qsshop_red;
CREATE TABLE qsshop.customer (id int PRIMARY KEY, name varchar(20) NOT NULL, country varchar(2));
CREATE TABLE qsshop.product (id int PRIMARY KEY, name varchar(20) NOT NULL, price numeric(8,2));
CREATE TABLE qsshop.orders (id int PRIMARY KEY, cust_id int REFERENCES qsshop.customer(id), total numeric(8,2));
CREATE TABLE qsshop.orderline (order_id int NOT NULL REFERENCES qsshop.orders(id), line int NOT NULL,
	product_id int NOT NULL REFERENCES qsshop.product(id), qty int, PRIMARY KEY (order_id, line));
CREATE TABLE qsshop_red.customer (LIKE qsshop.customer INCLUDING ALL);
CREATE TABLE qsshop_red.product (LIKE qsshop.product INCLUDING ALL);
CREATE TABLE qsshop_red.orders (LIKE qsshop.orders INCLUDING ALL, FOREIGN KEY (cust_id) REFERENCES qsshop_red.customer(id));
CREATE TABLE qsshop_red.orderline (LIKE qsshop.orderline INCLUDING ALL,
	FOREIGN KEY (order_id) REFERENCES qsshop_red.orders(id), FOREIGN KEY (product_id) REFERENCES qsshop_red.product(id));
GRANT ALL ON ALL TABLES IN SCHEMA qsshop_red TO qsshop_red;
INSERT INTO qsshop.customer VALUES (1,'Ana','ES'),(2,'Bob','UK'),(3,'Carla','ES'),(4,'Dan',NULL),(5,'Eve','FR'),(6,'Fred','ES'),(7,'Gus','UK'),(8,'Hugo','ES');
INSERT INTO qsshop.product VALUES (1,'pen',1.50),(2,'book',20.00),(3,'lamp',35.00),(4,'desk',150.00),(5,'chair',80.00),(6,'cup',NULL);
INSERT INTO qsshop.orders VALUES (1,1,120.00),(2,1,50.00),(3,2,300.00),(4,3,NULL),(5,4,200.00),(6,NULL,10.00),(7,6,500.00),(8,6,20.00),(9,7,110.00),(10,8,130.00),(11,8,140.00);
INSERT INTO qsshop.orderline VALUES (1,1,1,2),(1,2,2,1),(2,1,3,1),(3,1,4,2),(4,1,5,4),(5,1,4,1),(6,1,1,10),(7,1,4,3),(7,2,5,2),(8,1,2,1),(9,1,3,3),(10,1,1,1),(11,1,2,6);
