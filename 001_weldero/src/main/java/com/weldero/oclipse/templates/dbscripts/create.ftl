CREATE TABLE ${tableName} (
	${keyColumn} INTEGER NOT NULL PRIMARY KEY
);
