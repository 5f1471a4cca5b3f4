#!/bin/bash
# Makes src/main/assets/book.db, the bundled placeholder book: table chapters with
# 6 top-level chapters (pdf = 3-page PDF drawn by MakeBookPdfs.java via PDFBox,
# DejaVuSans embedded) and sub-chapters 2.1, 2.2, 5.1, 5.2 (pdf NULL).
# Needs Java 17, mvn, sqlite3. Re-runnable: scripts/make-book-db.sh
set -euo pipefail
cd "$(dirname "$0")/.."
CP=
for art in org.apache.pdfbox:pdfbox:3.0.8 org.apache.pdfbox:fontbox:3.0.8 \
           org.apache.pdfbox:pdfbox-io:3.0.8 commons-logging:commons-logging:1.3.5; do
  IFS=: read -r g a v <<< "$art"
  jar=$HOME/.m2/repository/${g//.//}/$a/$v/$a-$v.jar
  [ -f "$jar" ] || mvn -q dependency:get -Dartifact="$art" -Dtransitive=false
  CP=$CP:$jar
done
T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
sqlite3 "$T/book.db" <<'SQL'
CREATE TABLE chapters (id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL DEFAULT 0, title TEXT NOT NULL, start_page INTEGER NOT NULL DEFAULT 0, pdf BLOB);
INSERT INTO chapters (id, parent_id, title, start_page) VALUES
 (1, 0, 'Глава 1. Введение', 0), (2, 0, 'Глава 2. Основы', 0),
 (3, 0, 'Глава 3. Практика', 0), (4, 0, 'Глава 4. Инструменты', 0),
 (5, 0, 'Глава 5. Советы', 0), (6, 0, 'Глава 6. Заключение', 0),
 (7, 2, '2.1 Термины', 1), (8, 2, '2.2 Примеры', 2),
 (9, 5, '5.1 Первые шаги', 1), (10, 5, '5.2 Частые ошибки', 2);
SQL
mapfile -t titles < <(sqlite3 "$T/book.db" "SELECT title FROM chapters WHERE parent_id = 0 ORDER BY id")
java -cp "${CP#:}" scripts/MakeBookPdfs.java "$T" "${titles[@]}"
sqlite3 "$T/book.db" "UPDATE chapters SET pdf = readfile('$T/' || id || '.pdf') WHERE parent_id = 0; VACUUM;"
mkdir -p src/main/assets
mv "$T/book.db" src/main/assets/book.db
echo "wrote src/main/assets/book.db ($(stat -c %s src/main/assets/book.db) bytes)"
