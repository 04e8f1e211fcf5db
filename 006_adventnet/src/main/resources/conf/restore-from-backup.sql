-- The old framework's data that the new framework's tables keep, read back by the MicKey-to-MickeyLite
-- migrations (sql.file=restore-from-backup.sql) from the backups they made before dropping the old
-- tables; a backup table's name is its table's name reversed. One statement a line, names in
-- backquotes as MySQL writes them (the migrations rewrite them for the other databases).
-- The generated values of the tables kept go on from where the old generators' batches ended.
INSERT INTO `SeqGenState` (`SEQNAME`, `CURRENTBATCHEND`) SELECT `SEQNAME`, `CURRENTBATCHEND` FROM `etatSneGqeS` WHERE `SEQNAME` NOT IN (SELECT `SEQNAME` FROM `SeqGenState`);
