#!/bin/sh
# Builds the JNI stand-ins in this folder into lib<name>.so under $1 (tests and ./start give that
# folder as java.library.path). A build with no stand-in sources still succeeds.
set -e
out=$1
mkdir -p "$out"
here=$(dirname "$0")
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  libs=""
  [ "$name" = tcwhisper ] && libs="$(pkg-config --cflags --libs pocketsphinx) -DMODELDIR=\"$(pkg-config --variable=modeldir pocketsphinx)\""
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$c" $libs
done
