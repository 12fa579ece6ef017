#!/bin/sh
# Compresses $1 into $2 with charset $3; the build copies the YUI Compressor to target/yui.
exec java -jar "$(dirname "$0")/../../target/yui/yuicompressor.jar" --type css --charset "$3" -o "$2" "$1"
