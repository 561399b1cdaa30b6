#!/bin/sh
# Stand-in for the controller executable: runs the stand-in controller jar that the build appends to this header.
exec java -jar "$0" "$@"
