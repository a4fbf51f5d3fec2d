# Substitut del servidor d'actualitzacions del fabricant: publica un paquet en aquesta carpeta.
# Ús: python3 stubs/actualitzacions/publica.py PAQUET.apk VERSIO [ADRECA_BASE]
#   escriu aquí xoriweb-VERSIO.apk i versio.json {versio, url, sha256} ("url" relativa sense base)
# Servei: python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/actualitzacions
import hashlib
import json
import os
import shutil
import sys

if len(sys.argv) not in (3, 4):
    sys.exit("Ús: publica.py PAQUET.apk VERSIO [ADRECA_BASE]")
paquet, versio = sys.argv[1], sys.argv[2]
carpeta = os.path.dirname(os.path.abspath(__file__))
nom = "xoriweb-%s.apk" % versio
desti = os.path.join(carpeta, nom)
if os.path.abspath(paquet) != desti:
    shutil.copyfile(paquet, desti)
with open(desti, "rb") as f:
    sha256 = hashlib.sha256(f.read()).hexdigest()
url = sys.argv[3].rstrip("/") + "/" + nom if len(sys.argv) == 4 else nom
with open(os.path.join(carpeta, "versio.json"), "w") as f:
    json.dump({"versio": versio, "url": url, "sha256": sha256}, f)
print(os.path.join(carpeta, "versio.json"), "->", url, sha256)
