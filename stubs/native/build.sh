#!/bin/bash
# Stand-in for the vendor's native library: builds libnccclientandroid.so from stubs/native/*.c
# (a thin JNI layer that hands every call to stubs/java/.../Nativelib/NccEngine.java).
# Usage: bash stubs/native/build.sh OUT_DIR
set -e
OUT="${1:?usage: build.sh OUT_DIR}"
SRC="$(cd "$(dirname "$0")" && pwd)"
JDK="$JAVA_HOME"
if [ -z "$JDK" ] || [ ! -f "$JDK/include/jni.h" ]; then
    JDK="$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")"
fi
if [ ! -f "$JDK/include/jni.h" ]; then
    echo "build.sh: jni.h not found (set JAVA_HOME to a JDK)" >&2
    exit 1
fi
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/libnccclientandroid.so" "$SRC"/*.c
