package cat.xoriguer.xoriweb;

/** Recursos de l'app (valors enters que uneixen layout + drawables amb el codi). */
public final class R {
    private R() {}

    public static final class color {
        public static int crema = 2130837519;
        public static int fons = 2130837520;
        public static int fons3 = 2130837521;
        public static int fons_baix = 2130837522;
        public static int fons_dalt = 2130837523;
        public static int linia = 2130837524;
        public static int targeta = 2130837527;
        public static int taronja = 2130837528;
        public static int taronja2 = 2130837529;
        public static int text_suau = 2130837530;

        private color() {}
    }

    public static final class drawable {
        public static int boto_taronja = 2130968576;
        public static int caixa_adreca = 2130968577;
        public static int caixa_gran = 2130968578;
        public static int drecera_nova = 2130968598;
        public static int fons_degradat = 2130968599;
        public static int fons_dialeg = 2130968600;
        public static int fons_fulla = 2130968601;
        public static int ic_ajustos = 2130968604;
        public static int ic_avis = 2130968605;
        public static int ic_cadenat = 2130968606;
        public static int ic_cerca = 2130968613;
        public static int ic_comparteix = 2130968614;
        public static int ic_descarrega = 2130968615;
        public static int ic_endavant = 2130968616;
        public static int ic_enrere = 2130968617;
        public static int ic_escriptori = 2130968618;
        public static int ic_escut = 2130968619;
        public static int ic_escut_off = 2130968620;
        public static int ic_estrella = 2130968621;
        public static int ic_estrella_buida = 2130968622;
        public static int ic_foc = 2130968623;
        public static int ic_inici = 2130968625;
        public static int ic_llista = 2130968626;
        public static int ic_menu = 2130968627;
        public static int ic_mes = 2130968628;
        public static int ic_recarrega = 2130968629;
        public static int ic_tanca = 2130968630;
        public static int ic_tradueix = 2130968631;
        public static int insignia = 2130968632;
        public static int logo_inici = 2130968633;
        public static int progres = 2130968647;
        public static int targeta = 2130968648;
        public static int targeta_vora = 2130968649;
        public static int toc_rodo = 2130968650;

        private drawable() {}
    }

    public static final class id {
        public static int adreca = 2131034152;
        public static int arrel = 2131034153;
        public static int avis = 2131034156;
        public static int avisAccio = 2131034157;
        public static int avisTanca = 2131034158;
        public static int avisText = 2131034159;
        public static int bCercaAmunt = 2131034160;
        public static int bCercaAvall = 2131034161;
        public static int bCercaTanca = 2131034162;
        public static int bDesbloqueja = 2131034163;
        public static int bEscut = 2131034164;
        public static int bMenu = 2131034165;
        public static int bNeteja = 2131034166;
        public static int bPestanyes = 2131034167;
        public static int barra = 2131034168;
        public static int barraCerca = 2131034169;
        public static int compteCerca = 2131034172;
        public static int contingut = 2131034173;
        public static int gecko = 2131034178;
        public static int graella = 2131034179;
        public static int icCadenat = 2131034181;
        public static int icEscut = 2131034182;
        public static int inici = 2131034187;
        public static int iniciCerca = 2131034188;
        public static int iniciEstat = 2131034189;
        public static int iniciPrivat = 2131034190;
        public static int iniciUbo = 2131034191;
        public static int iniciUboNo = 2131034192;
        public static int iniciUboSi = 2131034193;
        public static int marc = 2131034198;
        public static int pantallaBloqueig = 2131034204;
        public static int progres = 2131034205;
        public static int tEscut = 2131034209;
        public static int textCerca = 2131034227;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_round = 2131230723;

        private mipmap() {}
    }

    public static final class plurals {
        public static int bloquejats_pagina = 2131296256;
        public static int n_pestanyes = 2131296257;
        public static int total_bloquejats = 2131296258;

        private plurals() {}
    }

    public static final class string {
        public static int a_actualitza = 2131361792;
        public static int a_actualitza_auto = 2131361793;
        public static int a_actualitza_auto_t = 2131361794;
        public static int a_actualitza_t = 2131361795;
        public static int a_anuncis = 2131361796;
        public static int a_anuncis_t = 2131361797;
        public static int a_autoplay = 2131361798;
        public static int a_autoplay_t = 2131361799;
        public static int a_barra_baix = 2131361800;
        public static int a_barra_baix_t = 2131361801;
        public static int a_bloqueig = 2131361802;
        public static int a_bloqueig_t = 2131361803;
        public static int a_captures = 2131361804;
        public static int a_captures_t = 2131361805;
        public static int a_cercador = 2131361806;
        public static int a_dns = 2131361807;
        public static int a_dns_max = 2131361808;
        public static int a_dns_max_t = 2131361809;
        public static int a_dns_t = 2131361810;
        public static int a_empremta = 2131361811;
        public static int a_empremta_t = 2131361812;
        public static int a_esborra_ara = 2131361813;
        public static int a_esborra_ara_t = 2131361814;
        public static int a_esborra_pregunta = 2131361815;
        public static int a_esborra_sortir = 2131361816;
        public static int a_esborra_sortir_t = 2131361817;
        public static int a_escriptori = 2131361818;
        public static int a_escriptori_t = 2131361819;
        public static int a_estricte = 2131361820;
        public static int a_estricte_t = 2131361821;
        public static int a_galetes3 = 2131361822;
        public static int a_galetes3_t = 2131361823;
        public static int a_gpc = 2131361824;
        public static int a_gpc_t = 2131361825;
        public static int a_https = 2131361826;
        public static int a_https_t = 2131361827;
        public static int a_idioma = 2131361828;
        public static int a_js = 2131361829;
        public static int a_js_t = 2131361830;
        public static int a_navegador_defecte = 2131361831;
        public static int a_navegador_defecte_t = 2131361832;
        public static int a_params = 2131361833;
        public static int a_params_t = 2131361834;
        public static int a_perilloses = 2131361835;
        public static int a_perilloses_t = 2131361836;
        public static int a_privat = 2131361837;
        public static int a_privat_t = 2131361838;
        public static int a_quant = 2131361839;
        public static int a_quant_t = 2131361840;
        public static int a_tema = 2131361841;
        public static int a_tema_t = 2131361842;
        public static int a_text = 2131361843;
        public static int a_ubo = 2131361844;
        public static int a_ubo_actiu = 2131361845;
        public static int a_ubo_comprovant = 2131361846;
        public static int a_ubo_t = 2131361847;
        public static int a_ubo_treu = 2131361848;
        public static int a_webrtc = 2131361849;
        public static int a_webrtc_t = 2131361850;
        public static int act_actualitza = 2131361851;
        public static int act_baixant = 2131361852;
        public static int act_buscant = 2131361853;
        public static int act_darrera = 2131361854;
        public static int act_error = 2131361855;
        public static int act_malmesa = 2131361856;
        public static int act_permis = 2131361857;
        public static int act_text = 2131361858;
        public static int act_titol = 2131361859;
        public static int afegeix_inici = 2131361860;
        public static int afegeix_preferit = 2131361861;
        public static int ajustos = 2131361862;
        public static int anterior = 2131361864;
        public static int app_name = 2131361865;
        public static int aquesta_web = 2131361866;
        public static int ara_no = 2131361867;
        public static int atura = 2131361868;
        public static int bloqueja = 2131361869;
        public static int bloquejat = 2131361870;
        public static int cal_bloqueig_mobil = 2131361871;
        public static int cancel_la = 2131361879;
        public static int cap_app = 2131361880;
        public static int cap_preferit = 2131361881;
        public static int cerca_o_adreca = 2131361882;
        public static int cerca_pagina = 2131361883;
        public static int clar = 2131361884;
        public static int comparteix = 2131361903;
        public static int comparteix_enllac = 2131361904;
        public static int connexio_no_segura = 2131361905;
        public static int connexio_segura = 2131361906;
        public static int contrasenya = 2131361907;
        public static int copia_adreca_fitxer = 2131361908;
        public static int copia_enllac = 2131361909;
        public static int copia_text_enllac = 2131361910;
        public static int copiat = 2131361911;
        public static int d_acord = 2131361912;
        public static int denega = 2131361913;
        public static int desa_fitxer = 2131361914;
        public static int desa_imatge = 2131361915;
        public static int desactivat = 2131361916;
        public static int desbloqueja = 2131361917;
        public static int desbloqueja_titol = 2131361918;
        public static int descarrega = 2131361919;
        public static int descarrega_enllac = 2131361920;
        public static int descarrega_error = 2131361921;
        public static int descarrega_error_curt = 2131361922;
        public static int descarrega_feta = 2131361923;
        public static int descarrega_pregunta = 2131361924;
        public static int descarregant = 2131361925;
        public static int descarregues = 2131361926;
        public static int desinstal_la = 2131361927;
        public static int emergent = 2131361928;
        public static int en_reiniciar = 2131361929;
        public static int endavant = 2131361930;
        public static int enrere = 2131361931;
        public static int entra = 2131361932;
        public static int err_adreca = 2131361933;
        public static int err_adreca_t = 2131361934;
        public static int err_generic = 2131361935;
        public static int err_generic_t = 2131361936;
        public static int err_no_respon = 2131361937;
        public static int err_no_respon_t = 2131361938;
        public static int err_no_trobat = 2131361939;
        public static int err_no_trobat_t = 2131361940;
        public static int err_sense_xarxa = 2131361941;
        public static int err_sense_xarxa_t = 2131361942;
        public static int esborra = 2131361943;
        public static int esborra_i_surt = 2131361944;
        public static int escut_explica = 2131361945;
        public static int escut_titol = 2131361946;
        public static int fosc = 2131361956;
        public static int inici_normal = 2131361957;
        public static int inici_privat = 2131361958;
        public static int instal_la = 2131361959;
        public static int menu = 2131361960;
        public static int mes_tard = 2131361961;
        public static int mostra_original = 2131361962;
        public static int no_disponible = 2131361963;
        public static int nova_pestanya = 2131361964;
        public static int oberta_fons = 2131361965;
        public static int obre = 2131361966;
        public static int obre_fora = 2131361967;
        public static int obre_imatge = 2131361968;
        public static int obre_nova = 2131361969;
        public static int obre_nova_fons = 2131361970;
        public static int ofereix_traduccio = 2131361971;
        public static int perm_altre = 2131361972;
        public static int perm_camera = 2131361973;
        public static int perm_camera_micro = 2131361974;
        public static int perm_drm = 2131361975;
        public static int perm_galetes = 2131361976;
        public static int perm_micro = 2131361977;
        public static int perm_ubicacio = 2131361978;
        public static int perm_xarxa_local = 2131361979;
        public static int perm_xr = 2131361980;
        public static int permet = 2131361981;
        public static int pestanya_nova_titol = 2131361982;
        public static int pestanya_recuperada = 2131361983;
        public static int pestanyes = 2131361984;
        public static int pestanyes_noves = 2131361985;
        public static int preferit_desat = 2131361986;
        public static int preferit_tret = 2131361987;
        public static int preferits = 2131361988;
        public static int proteccio = 2131361989;
        public static int proteccio_web = 2131361990;
        public static int proteccio_web_t = 2131361991;
        public static int queda_t_hi = 2131361992;
        public static int recarrega = 2131361993;
        public static int reenvia = 2131361994;
        public static int reenvia_si = 2131361995;
        public static int reinicia = 2131361996;
        public static int reinicia_idioma = 2131361997;
        public static int s_aparenca = 2131361998;
        public static int s_cerca = 2131361999;
        public static int s_dades = 2131362000;
        public static int s_privacitat = 2131362001;
        public static int s_seguretat = 2131362002;
        public static int seguent = 2131362003;
        public static int sistema = 2131362004;
        public static int surt = 2131362006;
        public static int surt_pagina = 2131362007;
        public static int tanca = 2131362008;
        public static int tanca_totes = 2131362009;
        public static int tanca_totes_pregunta = 2131362010;
        public static int title_activity_main = 2131362011;
        public static int torna_ho_a_provar = 2131362012;
        public static int tot_esborrat = 2131362013;
        public static int traduccio_error = 2131362014;
        public static int traduccio_idioma = 2131362015;
        public static int traduccio_ja = 2131362016;
        public static int traduccio_no = 2131362017;
        public static int tradueix = 2131362018;
        public static int tradueix_pagina = 2131362019;
        public static int traduint = 2131362020;
        public static int treu_preferit = 2131362021;
        public static int ubo_baixant = 2131362022;
        public static int ubo_error = 2131362023;
        public static int ubo_fet = 2131362024;
        public static int ubo_permisos = 2131362025;
        public static int ubo_suggeriment = 2131362026;
        public static int usuari = 2131362027;
        public static int verificat_per = 2131362028;
        public static int versio_escriptori = 2131362029;
        public static int versio_mobil = 2131362030;

        private string() {}
    }

    public static final class style {
        public static int Dialeg = 2131427328;
        public static int Fulla = 2131427329;
        public static int PantallaSencera = 2131427330;
        public static int Tema = 2131427331;

        private style() {}
    }

    public static final class xml {
        public static int _generated_res_locale_config = 2131558400;
        public static int dreceres = 2131558401;
        public static int fitxers = 2131558402;
        public static int sense_copies = 2131558403;

        private xml() {}
    }
}
