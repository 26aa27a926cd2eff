-- Constraints that are not part of the generated table definitions.
-- A stored file is kept once per content, found again by its MD5 sum.
CREATE UNIQUE INDEX picture_files_md5sum_idx ON picture_files (md5sum);
CREATE UNIQUE INDEX map_files_md5sum_idx ON map_files (md5sum);
CREATE INDEX positions_track_idx ON positions (tracktime, created_from);
