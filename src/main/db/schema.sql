-- The database asset (R.string.sys_dbname) that ExternalDbOpenHelper copies on first start.
-- Built with: sqlite3 target/assets/recipes.db < src/main/db/schema.sql
--
-- The asset holds the schema and the settings rows only. The recipes arrive in the server's data
-- archive: Importer inserts each file tbl_<table>.json into the table of that name, one INSERT a
-- JSON row, with the row's keys as column names (a recipe's title also fills title_lower).

-- ---------------------------------------------------------------------------------------------
-- Settings (Settings.java, User.java): one row a name; getRecord returns null for a missing name,
-- so every name the code reads has a row below.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE tbl_settings (
  key_id INTEGER PRIMARY KEY,
  name   TEXT NOT NULL UNIQUE,
  val    TEXT DEFAULT ''
);

-- ---------------------------------------------------------------------------------------------
-- Tables filled by the data archive
-- ---------------------------------------------------------------------------------------------

-- Recipe and comment authors (users of the server).
CREATE TABLE tbl_authors (
  author_id INTEGER PRIMARY KEY,
  name      TEXT NOT NULL DEFAULT '',
  avatar    TEXT NOT NULL DEFAULT ''           -- URL of the avatar picture
);

CREATE TABLE tbl_recipes (
  recipe_id    INTEGER PRIMARY KEY,
  title        TEXT NOT NULL,
  title_lower  TEXT NOT NULL DEFAULT '',       -- Utility.prepareForSearch(title), for the search
  dt           TEXT NOT NULL DEFAULT '',       -- 'yyyy-MM-dd HH:mm:ss'; the lists sort by it
  author_id    INTEGER NOT NULL DEFAULT 0,
  imgUrl       TEXT NOT NULL DEFAULT '',       -- URL of the photo
  duration     INTEGER NOT NULL DEFAULT 0,     -- minutes
  portions     INTEGER NOT NULL DEFAULT 1,
  weigth       NUMERIC NOT NULL DEFAULT 0,     -- grams of one portion (sic: the code spells it so)
  caloric      NUMERIC NOT NULL DEFAULT 0,     -- kcal in one portion
  protein      NUMERIC NOT NULL DEFAULT 0,     -- grams in one portion
  fat          NUMERIC NOT NULL DEFAULT 0,
  carbohydrate NUMERIC NOT NULL DEFAULT 0,
  descr        TEXT NOT NULL DEFAULT '',       -- HTML
  rlike        INTEGER NOT NULL DEFAULT 0,     -- likes counted by the server
  rdislike     INTEGER NOT NULL DEFAULT 0,
  notes        TEXT NOT NULL DEFAULT '',       -- the user's own notes (local)
  myrate       INTEGER NOT NULL DEFAULT 0      -- the user's own vote: 1, -1 or 0 (local)
);

CREATE TABLE tbl_categories (
  category_id INTEGER PRIMARY KEY,
  parent_id   INTEGER NOT NULL DEFAULT -1,     -- -1 at the top
  name        TEXT NOT NULL,
  sort        INTEGER NOT NULL DEFAULT 0,
  field1      TEXT NOT NULL DEFAULT ''         -- non-empty: the list draws a border under the group
);

CREATE TABLE tbl_recipe_categories (
  recipe_id   INTEGER NOT NULL,
  category_id INTEGER NOT NULL,
  PRIMARY KEY (recipe_id, category_id)
);

CREATE TABLE tbl_menus (
  menu_id INTEGER PRIMARY KEY,
  name    TEXT NOT NULL,
  sort    INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE tbl_recipe_menus (
  recipe_id INTEGER NOT NULL,
  menu_id   INTEGER NOT NULL,
  PRIMARY KEY (recipe_id, menu_id)
);

CREATE TABLE tbl_appliances (
  appliance_id INTEGER PRIMARY KEY,
  name         TEXT NOT NULL,
  sort         INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE tbl_recipe_appliances (
  recipe_id    INTEGER NOT NULL,
  appliance_id INTEGER NOT NULL,
  PRIMARY KEY (recipe_id, appliance_id)
);

CREATE TABLE tbl_ingredients_groups (
  group_id INTEGER PRIMARY KEY,
  name     TEXT NOT NULL,
  sort     INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE tbl_ingredients (
  ingredient_id INTEGER PRIMARY KEY,
  group_id      INTEGER NOT NULL,
  name          TEXT NOT NULL,
  sort          INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE tbl_units (
  unit_id INTEGER PRIMARY KEY,
  name    TEXT NOT NULL                        -- shown when the unit has no plural forms
);

-- Units.findUnitPlural: quantity holds the label that R.plurals.unit_plurals gives for a number
-- ('one', 'few', 'many', 'other'), val the unit's word for it. A unit without rows keeps its name.
CREATE TABLE tbl_units_plurals (
  unit_id  INTEGER NOT NULL,
  quantity TEXT NOT NULL,
  val      TEXT NOT NULL,
  PRIMARY KEY (unit_id, quantity)
);

-- A recipe's ingredient lines. component_id is the line's own id (tbl_shopping_list refers to
-- it); ingredient_id is the ingredient that the search filters by.
CREATE TABLE tbl_components (
  component_id  INTEGER PRIMARY KEY,
  recipe_id     INTEGER NOT NULL,
  ingredient_id INTEGER NOT NULL,
  qty           NUMERIC NOT NULL DEFAULT 0,    -- for the recipe's own number of portions
  unit_id       INTEGER NOT NULL,
  sort          INTEGER NOT NULL DEFAULT 0
);

-- Cooking steps. A step with a photo has image_id > 0 and its url; one without has 0 and ''.
CREATE TABLE tbl_directions (
  direction_id INTEGER PRIMARY KEY,
  recipe_id    INTEGER NOT NULL,
  num          INTEGER NOT NULL,
  steptext     TEXT NOT NULL,
  image_id     INTEGER NOT NULL DEFAULT 0,
  url          TEXT NOT NULL DEFAULT ''
);

-- Comments from the archive keep the server's ids; the user's own comments get ids from
-- Recipe.USER_COMMENTS_BASE (30000) + the seq that Utility reads and sets in SQLITE_SEQUENCE.
CREATE TABLE tbl_comments (
  comment_id INTEGER PRIMARY KEY AUTOINCREMENT,
  recipe_id  INTEGER NOT NULL,
  author_id  INTEGER NOT NULL,
  user_name  TEXT NOT NULL DEFAULT '',
  comment    TEXT NOT NULL DEFAULT '',
  dt         TEXT NOT NULL DEFAULT '',         -- begins with 'yyyy-MM-dd'
  rate       INTEGER NOT NULL DEFAULT 0,       -- likes minus dislikes
  myrate     INTEGER NOT NULL DEFAULT 0        -- the user's own vote (local)
);

CREATE TABLE tbl_facts (
  fact_id INTEGER PRIMARY KEY,
  descr   TEXT NOT NULL
);

-- ---------------------------------------------------------------------------------------------
-- Tables only the app writes
-- ---------------------------------------------------------------------------------------------

-- Recipe.updateFavority inserts and deletes by recipe_id; adding a favourite twice is ignored.
CREATE TABLE tbl_favorites (
  fav_id    INTEGER PRIMARY KEY,               -- order of adding
  recipe_id INTEGER NOT NULL UNIQUE ON CONFLICT IGNORE
);

-- Shopping.addIngredient inserts one tbl_shopping_list row and then one tbl_shopping_list_recipes
-- row (the recipe and the portions chosen) for every ingredient, and clearShoppingList empties
-- both; nothing deletes single rows. So the n-th item matches the n-th portions row:
-- item_id = rowid. item_id is a plain INTEGER PRIMARY KEY (no AUTOINCREMENT) so that, like the
-- rowid of tbl_shopping_list_recipes, it starts again at 1 after the list is cleared.
CREATE TABLE tbl_shopping_list (
  item_id      INTEGER PRIMARY KEY,
  component_id INTEGER NOT NULL,               -- tbl_components.component_id
  checked      INTEGER NOT NULL DEFAULT 0
);

-- Exactly two columns: Shopping inserts VALUES(recipe_id, portions).
CREATE TABLE tbl_shopping_list_recipes (
  recipe_id INTEGER NOT NULL,
  portions  INTEGER NOT NULL
);

CREATE INDEX idx_recipe_categories_category ON tbl_recipe_categories (category_id);
CREATE INDEX idx_recipe_menus_menu ON tbl_recipe_menus (menu_id);
CREATE INDEX idx_components_recipe ON tbl_components (recipe_id);
CREATE INDEX idx_directions_recipe ON tbl_directions (recipe_id);
CREATE INDEX idx_comments_recipe ON tbl_comments (recipe_id);

-- ---------------------------------------------------------------------------------------------
-- Views
-- ---------------------------------------------------------------------------------------------

-- One row a recipe. cats, menus and components are comma lists of category, menu and ingredient
-- ids, which the lists and the search match with ','||cats||',' LIKE '%,N,%'.
CREATE VIEW v_recipes AS
SELECT
  r.recipe_id,
  r.title,
  r.title_lower,
  r.dt,
  r.author_id,
  IFNULL(a.name, '')   AS author,
  IFNULL(a.avatar, '') AS avatar,
  r.imgUrl,
  r.duration,
  r.portions,
  r.weigth,
  r.caloric,
  r.protein,
  r.fat,
  r.carbohydrate,
  r.descr,
  r.notes,
  r.myrate,
  r.rlike,
  r.rdislike,
  EXISTS (SELECT 1 FROM tbl_favorites f WHERE f.recipe_id = r.recipe_id) AS fav,
  (SELECT COUNT(*) FROM tbl_comments c WHERE c.recipe_id = r.recipe_id) AS commentCount,
  IFNULL((SELECT group_concat(rc.category_id) FROM tbl_recipe_categories rc
          WHERE rc.recipe_id = r.recipe_id), '') AS cats,
  IFNULL((SELECT group_concat(rm.menu_id) FROM tbl_recipe_menus rm
          WHERE rm.recipe_id = r.recipe_id), '') AS menus,
  IFNULL((SELECT group_concat(DISTINCT cp.ingredient_id) FROM tbl_components cp
          WHERE cp.recipe_id = r.recipe_id), '') AS components
FROM tbl_recipes r
LEFT JOIN tbl_authors a ON a.author_id = r.author_id;

-- The favourites, in the order they were added.
CREATE VIEW v_favorites AS
SELECT v.*, f.fav_id AS sort
FROM tbl_favorites f
JOIN v_recipes v ON v.recipe_id = f.recipe_id;

-- childCount: the number of sub-categories.
CREATE VIEW v_categories AS
SELECT
  c.category_id,
  c.parent_id,
  c.name,
  c.sort,
  c.field1,
  (SELECT COUNT(*) FROM tbl_categories ch WHERE ch.parent_id = c.category_id) AS childCount
FROM tbl_categories c
ORDER BY c.sort, c.name;

CREATE VIEW v_menus AS
SELECT menu_id, name, sort
FROM tbl_menus
ORDER BY sort, name;

CREATE VIEW v_facts AS
SELECT fact_id, descr
FROM tbl_facts;

CREATE VIEW v_recipe_composition AS
SELECT
  cp.component_id,
  cp.recipe_id,
  cp.ingredient_id,
  i.name AS component,
  cp.qty,
  cp.unit_id,
  u.name AS unit,
  cp.sort
FROM tbl_components cp
JOIN tbl_ingredients i ON i.ingredient_id = cp.ingredient_id
JOIN tbl_units u ON u.unit_id = cp.unit_id
ORDER BY cp.recipe_id, cp.sort, cp.component_id;

CREATE VIEW v_recipe_cooking AS
SELECT direction_id, recipe_id, num, steptext, image_id, url
FROM tbl_directions
ORDER BY recipe_id, num;

CREATE VIEW v_recipe_menus AS
SELECT rm.recipe_id, m.menu_id, m.name
FROM tbl_recipe_menus rm
JOIN tbl_menus m ON m.menu_id = rm.menu_id
ORDER BY rm.recipe_id, m.sort, m.name;

CREATE VIEW v_recipe_appliances AS
SELECT ra.recipe_id, ap.appliance_id, ap.name
FROM tbl_recipe_appliances ra
JOIN tbl_appliances ap ON ap.appliance_id = ra.appliance_id
ORDER BY ra.recipe_id, ap.sort, ap.name;

CREATE VIEW v_comments AS
SELECT comment_id, recipe_id, author_id, user_name, comment, dt, rate, myrate
FROM tbl_comments;

-- cnt: the number of ingredients in the group.
CREATE VIEW v_ingredients_groups AS
SELECT
  g.group_id,
  g.name,
  g.sort,
  (SELECT COUNT(*) FROM tbl_ingredients i WHERE i.group_id = g.group_id) AS cnt
FROM tbl_ingredients_groups g
ORDER BY g.sort, g.name;

CREATE VIEW v_ingredients AS
SELECT ingredient_id, group_id, name, sort
FROM tbl_ingredients;

-- One row a shopping item: its ingredient line, and the quantity scaled from the recipe's
-- portions to the portions chosen when it was added (portions row number item_id, see above).
-- cnt is 1, so ShoppingListAdapter checks the item alone.
CREATE VIEW v_shopping_list_by_recipe AS
SELECT
  s.item_id,
  cp.recipe_id,
  r.title AS recipe_name,
  i.name AS ingredient,
  s.checked,
  ROUND(cp.qty * IFNULL(sr.portions, r.portions) * 1.0 / r.portions, 2) AS multqty,
  cp.unit_id,
  u.name AS unit,
  cp.ingredient_id,
  i.group_id,
  g.name AS group_name,
  1 AS cnt,
  s.checked AS checked_cnt
FROM tbl_shopping_list s
LEFT JOIN tbl_shopping_list_recipes sr ON sr.rowid = s.item_id
JOIN tbl_components cp ON cp.component_id = s.component_id
JOIN tbl_recipes r ON r.recipe_id = cp.recipe_id
JOIN tbl_ingredients i ON i.ingredient_id = cp.ingredient_id
JOIN tbl_ingredients_groups g ON g.group_id = i.group_id
JOIN tbl_units u ON u.unit_id = cp.unit_id
ORDER BY r.title, s.item_id;

-- One row an ingredient (and unit, so that grams are never added to spoons), grouped by the
-- ingredient groups: the scaled quantities summed, cnt shopping items of which checked_cnt are
-- checked; checked is 1 when all of them are.
CREATE VIEW v_shopping_list AS
SELECT
  MIN(item_id) AS item_id,
  MIN(recipe_id) AS recipe_id,
  ingredient,
  MIN(checked) AS checked,
  ROUND(SUM(multqty), 2) AS multqty,
  unit_id,
  unit,
  ingredient_id,
  group_id,
  group_name,
  COUNT(*) AS cnt,
  SUM(checked) AS checked_cnt
FROM v_shopping_list_by_recipe
GROUP BY ingredient_id, unit_id
ORDER BY group_id, ingredient;

-- ---------------------------------------------------------------------------------------------
-- Settings rows
-- ---------------------------------------------------------------------------------------------
-- user_author_id is '' while nobody is logged in: the code itself writes '' on log-out
-- (ProfileFragment, InitFragment), MainActivity and ProfileFragment test for '' (or '-1'), and
-- User's getInt on '' fails, so Recipe falls back to author id -1.
INSERT INTO tbl_settings (name, val) VALUES
  ('setting_servers',        'http://127.0.0.1:8765/'),
  ('setting_servers_config', 'config.json'),
  ('setting_api_url',        'http://127.0.0.1:8765/api'),
  ('setting_data_folder',    'data/'),
  ('setting_filename',       'recipes_202601.zip'),
  ('setting_last_update',    ''),
  ('settings_check_updates', '1'),
  ('settings_send_stats',    '1'),
  ('settings_popular_recipe','0'),
  ('user_author_id',         ''),
  ('user_login',             ''),
  ('user_nick',              ''),
  ('user_email',             ''),
  ('user_token',             '');

PRAGMA user_version = 1;
