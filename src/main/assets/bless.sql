INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, 1, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (500, 1, 1, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (470, 2, 2, 1);
INSERT INTO bless (book, chapter, verse, sent) VALUES (500, 1, 5, 1);
INSERT INTO bless (book, chapter, verse, sent) VALUES (20, 2, 2, 1);
