-- Schema of the database asset. It is built into one SQLite file and cut into the pieces
-- data.db.0 .. data.db.7 that DatabaseHelper joins in order:
--   sqlite3 /tmp/data.db < data.db.sql && split -n 8 -a 1 -d /tmp/data.db data.db.
-- status: 0 new or synced, 1 changed, 2 deleted. server_id is null until uploaded.
CREATE TABLE food (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, private INTEGER DEFAULT 0,
  title TEXT, proteins REAL DEFAULT 0, fats REAL DEFAULT 0, carbohydrates REAL DEFAULT 0,
  water REAL DEFAULT 0, energy REAL DEFAULT 0, barcode TEXT, in_use INTEGER DEFAULT 0,
  status INTEGER DEFAULT 0, status_change TEXT, server_id INTEGER);
CREATE INDEX i_food_barcode ON food(barcode);
CREATE INDEX i_food_server_id ON food(server_id);
CREATE VIRTUAL TABLE food_title USING FTS3(title TEXT, food_id int);
CREATE TABLE meal (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, food INTEGER, dish INTEGER,
  record_date TEXT, quantity REAL, status INTEGER DEFAULT 0, status_change TEXT, server_id INTEGER);
CREATE TABLE dish_users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, title TEXT,
  status INTEGER DEFAULT 0, status_change TEXT, server_id INTEGER);
CREATE TABLE dish (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, dish_user INTEGER,
  is_primary INTEGER DEFAULT 0, yield REAL, record_date TEXT, status INTEGER DEFAULT 0,
  status_change TEXT, server_id INTEGER);
CREATE TABLE dish_food (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, dish INTEGER,
  food INTEGER, quantity REAL, status INTEGER DEFAULT 0, status_change TEXT, server_id INTEGER);
CREATE TABLE dish_categories (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, title TEXT,
  status INTEGER DEFAULT 0, status_change TEXT, server_id INTEGER);
CREATE TABLE sync_status (table_name TEXT, user_id INTEGER, sync_time TEXT);

-- A recipe's values per 100 of its primary dish: sum(food value * quantity) / yield.
CREATE VIEW v_recipe AS
  SELECT d.id AS id, d.dish_user AS dish_user, du.title AS title, d.record_date AS record_date,
    sum(f.proteins * df.quantity) / d.yield AS proteins, sum(f.fats * df.quantity) / d.yield AS fats,
    sum(f.carbohydrates * df.quantity) / d.yield AS carbohydrates,
    sum(f.energy * df.quantity) / d.yield AS energy, du.status AS status
  FROM dish d JOIN dish_users du ON du.id = d.dish_user
    LEFT JOIN dish_food df ON df.dish = d.id AND df.status < 2
    LEFT JOIN food f ON f.id = df.food
  WHERE d.is_primary = 1
  GROUP BY d.id;
CREATE VIEW v_food AS
  SELECT id AS food, NULL AS dish, title, proteins, fats, carbohydrates, energy FROM food
  UNION ALL
  SELECT NULL AS food, id AS dish, title, proteins, fats, carbohydrates, energy FROM v_recipe;
CREATE VIEW v_dish_food AS
  SELECT df.id AS id, df.dish AS dish, f.title AS title, df.quantity AS quantity
  FROM dish_food df JOIN food f ON f.id = df.food WHERE df.status < 2;
CREATE TABLE vm_recipe AS SELECT * FROM v_recipe WHERE status < 2;
CREATE UNIQUE INDEX i_vm_recipe_id on vm_recipe(id);
CREATE INDEX i_vm_recipe_title on vm_recipe(title);

-- Base foods (user 5), a contributor's foods (user 44) and extended foods (user 7).
INSERT INTO food (user_id, private, title, proteins, fats, carbohydrates, water, energy, server_id) VALUES
  (5, 0, 'Milk 3.2%', 2.9, 3.2, 4.7, 88.0, 60, 1),
  (5, 0, 'Apple', 0.4, 0.4, 9.8, 86.3, 47, 2),
  (5, 0, 'Rye bread', 6.6, 1.2, 34.2, 42.0, 181, 3),
  (5, 0, 'Chicken breast', 23.6, 1.9, 0.4, 73.0, 113, 4),
  (5, 0, 'Egg', 12.7, 11.5, 0.7, 74.0, 157, 5),
  (5, 0, 'Rice, boiled', 2.2, 0.5, 24.9, 72.0, 116, 6),
  (5, 0, 'Potato', 2.0, 0.4, 16.3, 79.0, 77, 7),
  (5, 0, 'Oat flakes', 12.3, 6.2, 61.8, 12.0, 352, 8),
  (44, 0, 'Cottage cheese 5%', 17.2, 5.0, 1.8, 74.0, 121, 9),
  (44, 0, 'Buckwheat, boiled', 4.5, 2.3, 25.0, 67.0, 132, 10),
  (7, 0, 'Apricot jam', 0.5, 0.0, 70.0, 29.0, 265, 11),
  (7, 0, 'Smoked salmon', 22.5, 12.5, 0.0, 64.0, 202, 12);
INSERT INTO food_title (title, food_id) SELECT title, id FROM food;
