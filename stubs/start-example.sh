#!/bin/sh
# Stand-in start: runs the launcher in target/example, a copy of stubs/example, with manifest-only
# stand-ins for the application bundles that it hosts (they are not part of this project).
cd "$(dirname "$0")/.." || exit 1
[ -d target/example ] || cp -r stubs/example target/example
mkdir -p target/example/configuration/bundles
for mf in stubs/bundles/*.mf; do
	jar cfm "target/example/configuration/bundles/$(basename "$mf" .mf).jar" "$mf" || exit 1
done
cd target/example && exec java -jar ../weldero.jar
