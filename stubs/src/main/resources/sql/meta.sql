-- Stand-in for the platform, written from this project's calls: the designer's metadata tables that the project's SQL reads.
CREATE TABLE t_meta_entity (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fkey VARCHAR(100));
CREATE TABLE t_meta_bizunitrelform (fid VARCHAR(36) PRIMARY KEY, fbizappid VARCHAR(36), fformid VARCHAR(36));
CREATE TABLE t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fentityid VARCHAR(36));
CREATE TABLE t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(36));
CREATE TABLE t_meta_entitydesign_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), fnumber VARCHAR(100), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_botp_convertrule (fid VARCHAR(36) PRIMARY KEY, fsourceentitynumber VARCHAR(100), ftargetentitynumber VARCHAR(100), fbizappid VARCHAR(36), ftype CHAR(1));
CREATE TABLE t_meta_opbizruleset (fid VARCHAR(36) PRIMARY KEY, fopbizrule VARCHAR(100), fenabled CHAR(1), fobjecttypeid VARCHAR(100));
CREATE TABLE t_meta_opbizrulesetentry (fentryid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), foperationkey VARCHAR(100), fseq INT);
