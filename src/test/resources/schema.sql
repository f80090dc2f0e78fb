drop table if exists items, codes, code_tags, typed;
drop sequence if exists code_seq;
create table items (id bigint, name varchar(100), amount integer, sn integer, su varchar(20), state_id bigint,
    code varchar(20), note varchar(100), tm time);
create sequence code_seq;
create table codes (id varchar(20) primary key, name varchar(100));
create table code_tags (code_id varchar(20), tags varchar(100));
create table typed (id bigint primary key, day date, due date, moment timestamp, text text, data bytea,
    code varchar(20), note varchar(100), remark varchar(100));
create or replace function blob_out(out data bytea) as $$ select '\x0102'::bytea $$ language sql;
