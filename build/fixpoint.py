#!/usr/bin/env python3
"""Finds which first-commit files compile, to keep build/not-compiling.txt. Run from inside the project,
after `mvn -B -q initialize` (for R and target/aar/classes.jar).
  python3 build/fixpoint.py          # report only
  python3 build/fixpoint.py --write  # also rewrite build/not-compiling.txt
Starts from NOTHING excluded, compiles Kotlin (kotlinc, seeing Java sources) then Java (javac), drops the
files with errors, repeats until clean. New (non-first-commit) files that fail only for
want of left-out first-commit parts go to build/waiting.txt, with the tests that name them. Logs: /tmp/fx-<worktree>/k<N>.log, j<N>.log (first iteration = all errors)."""
import subprocess, re, os, sys, shutil, glob
ROOT=subprocess.run(['git','rev-parse','--show-toplevel'],capture_output=True,text=True,check=True).stdout.strip()
W=f'/tmp/fx-{os.path.basename(ROOT)}'; os.makedirs(W,exist_ok=True)
M=os.path.expanduser('~/.m2/repository/org/jetbrains')
KC=':'.join([f'{M}/kotlin/kotlin-compiler/1.9.24/kotlin-compiler-1.9.24.jar',f'{M}/kotlin/kotlin-stdlib/1.9.24/kotlin-stdlib-1.9.24.jar',
  f'{M}/kotlin/kotlin-script-runtime/1.9.24/kotlin-script-runtime-1.9.24.jar',f'{M}/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar',
  f'{M}/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar', f'{M}/annotations/13.0/annotations-13.0.jar'])
def classpath(scope):
    out=f'{W}/cp-{scope}.txt'
    subprocess.run(['mvn','-B','-q','dependency:build-classpath',f'-DincludeScope={scope}',f'-Dmdep.outputFile={out}'],cwd=ROOT,check=True,capture_output=True)
    return open(out).read().strip()
CP=classpath('compile')  # compile, provided and system scopes
SRC=f'{ROOT}/src/main/java'
first=subprocess.run(['git','rev-list','--max-parents=0','HEAD'],cwd=ROOT,capture_output=True,text=True).stdout.split()[-1]
firstfiles=set(p[len('src/main/java/'):] for p in subprocess.run(['git','ls-tree','-r','--name-only',first],cwd=ROOT,capture_output=True,text=True).stdout.split() if p.startswith('src/main/java/'))
allf=sorted(os.path.relpath(os.path.join(d,f),SRC) for d,_,fs in os.walk(SRC) for f in fs if f.endswith(('.kt','.java')))
excl=set()
extra=[p for p in [f'{ROOT}/stubs', f'{ROOT}/target/generated-sources/r'] if os.path.isdir(p)]
def stage():
    st=f'{W}/src'; shutil.rmtree(st,ignore_errors=True)
    for f in allf:
        if f in excl: continue
        os.makedirs(os.path.dirname(f'{st}/{f}'),exist_ok=True); shutil.copy(f'{SRC}/{f}',f'{st}/{f}')
    return st
def rel(p):
    p=p.replace('file://','')
    return p[len(W)+5:] if p.startswith(W+'/src/') else None
it=0; failed_other=False
while True:
    it+=1
    st=stage()
    shutil.rmtree(f'{W}/kout',ignore_errors=True)
    r=subprocess.run(['java','-Xmx4g','-cp',KC,'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler','-no-stdlib','-no-reflect','-jvm-target','17','-Xjvm-default=all-compatibility','-nowarn',
        '-cp',CP,'-d',f'{W}/kout',st]+extra,capture_output=True,text=True)
    out=r.stdout+r.stderr; open(f'{W}/k{it}.log','w').write(out)
    bad=set(); other=set()
    for m in re.finditer(r'^(\S+?\.(?:kt|java)):\d+:\d+: error:',out,re.M):
        x=rel(m.group(1))
        if x: bad.add(x)
        else: other.add(m.group(1))
    if other or (r.returncode!=0 and not bad):
        print('KOTLIN ERRORS OUTSIDE src/main/java (stubs? R?):',sorted(other)[:20]); print(out[-3000:]); failed_other=True; break
    if bad:
        print(f'iteration {it}: kotlin drops {len(bad)}'); excl|=bad; continue
    javas=[os.path.join(d,f) for d,_,fs in os.walk(st) for f in fs if f.endswith('.java')]+[os.path.join(d,f) for e in extra for d,_,fs in os.walk(e) for f in fs if f.endswith('.java')]
    shutil.rmtree(f'{W}/jout',ignore_errors=True)
    r=subprocess.run(['javac','-nowarn','-Xmaxerrs','100000','-proc:none','-d',f'{W}/jout','-cp',CP+':'+f'{W}/kout']+javas,capture_output=True,text=True)
    out=r.stdout+r.stderr; open(f'{W}/j{it}.log','w').write(out)
    bad=set(); other=set()
    for m in re.finditer(r'^(\S+?\.java):\d+: error:',out,re.M):
        x=rel(m.group(1))
        if x: bad.add(x)
        else: other.add(m.group(1))
    if other or (r.returncode!=0 and not bad):
        print('JAVA ERRORS OUTSIDE src/main/java (stubs? R?):',sorted(other)[:20]); print(out[-3000:]); failed_other=True; break
    if bad:
        print(f'iteration {it}: javac drops {len(bad)}'); excl|=bad; continue
    break
newbad=sorted(excl-firstfiles)
print(f'{len(excl)} files left out of {len(allf)} ({len(excl & firstfiles)} first-commit)')
# Tests that name a left-out class wait with it (the Maven test compile has the last word).
fqns={f.rsplit('.',1)[0].replace('/','.') for f in excl}
def waits(path):
    txt=open(path).read(); m=re.search(r'^package\s+([\w.]+)',txt,re.M); pkg=m.group(1) if m else ''
    return any(re.search(r'\b'+re.escape(q)+r'\b',txt) or (q.rsplit('.',1)[0]==pkg and re.search(r'\b'+q.rsplit('.',1)[1]+r'\b',txt)) for q in fqns)
TST=f'{ROOT}/src/test/java'
tests=sorted(os.path.relpath(os.path.join(d,f),ROOT) for d,_,fs in os.walk(TST) for f in fs if f.endswith(('.kt','.java')) and waits(os.path.join(d,f)))
if newbad:
    print('NEW (non-first-commit) FILES LEFT OUT, waiting on first-commit parts (build/waiting.txt):'); print('\n'.join('  '+f for f in newbad))
if '--write' in sys.argv and not failed_other:
    hdr=[l for l in open(f'{ROOT}/build/not-compiling.txt') if l.startswith('#')]
    open(f'{ROOT}/build/not-compiling.txt','w').write(''.join(hdr)+'\n'.join(sorted(excl & firstfiles))+'\n')
    W_=f'{ROOT}/build/waiting.txt'
    hdr=[l for l in open(W_) if l.startswith('#')] if os.path.exists(W_) else []
    open(W_,'w').write(''.join(hdr)+''.join(f'src/main/java/{f}\n' for f in newbad)+''.join(f'{t}\n' for t in tests))
    print('wrote build/not-compiling.txt and build/waiting.txt')
sys.exit(1 if failed_other else 0)
