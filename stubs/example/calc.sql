-- Stand-in example input for the engine stand-in (standin.Engine), one statement a line. Run from
-- the project root after building target/calc.jar from stubs/example/demo/Calc.java.
execute procedure sqlj.install_jar('file:target/calc.jar', 'calc', 0)
create function add(int, int) returns int external name 'calc:demo.Calc.add(int,int)' language java
execute function add(1, 2)
execute function add(1, null)
select * from no_such_table
create table t(a int, b varchar(10))
insert into t values (1, 'one')
select a, b from t
